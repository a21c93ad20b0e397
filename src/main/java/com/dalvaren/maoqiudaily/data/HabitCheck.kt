package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/** 习惯打卡记录 */
data class HabitCheck(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("habit") val habit: String,
    @SerializedName("day") val day: String,      // yyyy-MM-dd
    @SerializedName("checked_at") val checkedAt: Long,
)
