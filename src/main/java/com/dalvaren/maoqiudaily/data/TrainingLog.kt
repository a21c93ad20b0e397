/*
 * One training record for a baby's practice of a skill, read by Gson from snake_case keys.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * No parameter has a default, so Gson builds it without the constructor, and a missing key leaves
 * a field null or zero.
 */
data class TrainingLog(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("skill") val skill: String,
    @SerializedName("duration_min") val durationMin: Int,
    @SerializedName("success") val success: Boolean,
    @SerializedName("note") val note: String,
    @SerializedName("day") val day: String,
    @SerializedName("created_at") val createdAt: Long,
)
