package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * 培养习惯计划。
 */
data class HabitPlan(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("name") val name: String,
    @SerializedName("per_day") val perDay: Int = 1,              // 每天做几次（1=打卡一次即可）
    @SerializedName("slot") val slot: String = "ANY",            // ANY=不限制
    @SerializedName("sort_order") val sortOrder: Int = 0,
    @SerializedName("paused") val paused: Boolean = false,
)
