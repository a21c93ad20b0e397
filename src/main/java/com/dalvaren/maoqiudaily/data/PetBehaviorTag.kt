package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * 自定义宠物行为标签：名称、表情与排序序号。
 */
data class PetBehaviorTag(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("emoji") val emoji: String,
    @SerializedName("sort_order") val sortOrder: Int,
)
