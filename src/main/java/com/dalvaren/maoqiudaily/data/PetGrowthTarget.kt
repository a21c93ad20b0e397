package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * 宠物成长目标：给某个指标设一个期望值（例如"9 月底到 9 公斤"）。按 [babyId] 区分宝贝。
 *
 * @property babyId 所属宝贝 id。
 * @property metric 指标类型。
 * @property value 目标值。
 * @property createdAt 设定时间。
 * @property archived 是否已归档。
 */
data class PetGrowthTarget(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("metric") val metric: String,
    @SerializedName("value") val value: Float,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("archived") val archived: Boolean,
)
