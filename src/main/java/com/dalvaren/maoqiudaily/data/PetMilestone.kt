package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

// ────────────────────────────────────────
// 宠物成长里程碑
// ────────────────────────────────────────

data class PetMilestone(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("title") val title: String,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("age_text") val ageText: String,
    @SerializedName("age_months") val ageMonths: Int,
    @SerializedName("has_photo") val hasPhoto: Boolean,
    @SerializedName("photo_url") val photoUrl: String
)
