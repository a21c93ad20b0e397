/*
 * Gson-mapped pet profile whose helpers derive a gender label and an age from the stored fields.
 * getAgeText builds on getAgeMonths, which reads the system clock, so both change over time and
 * are never stored.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

// ────────────────────────────────────────
// 宠物资料
// ────────────────────────────────────────

data class PetProfile(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("species") val species: String,
    @SerializedName("breed") val breed: String,
    @SerializedName("gender") val gender: Int,                  // 1=公 2=母 其他=未知
    @SerializedName("birthday_ms") val birthdayMs: Long,        // <=0 表示未知
    @SerializedName("weight_kg") val weightKg: Float,
    @SerializedName("height_cm") val heightCm: Float,
    @SerializedName("sterilized") val sterilized: Boolean,
    @SerializedName("personality") val personality: List<String>, // 标签列表
    @SerializedName("avatar") val avatar: String,
    @SerializedName("is_current") val isCurrent: Boolean
) {
    /**
     * Any code other than 1 or 2, including 0 or negatives, gives the unknown label.
     */
    fun getGenderLabel(): String = when (gender) {
        1 -> "公"
        2 -> "母"
        else -> "未知"
    }

    /**
     * Counts whole 30-day blocks and truncates: 59 days gives 1 and 60 days gives 2.
     */
    fun getAgeMonths(): Int {
        if (birthdayMs <= 0) return 0
        val diff = System.currentTimeMillis() - birthdayMs
        // A birthday in the future makes diff negative, so the result is 0 rather than a negative
        // age.
        if (diff <= 0) return 0
        // 30 天 = 1 个月
        return (diff / (30L * 24 * 60 * 60 * 1000)).toInt()
    }

    fun getAgeText(): String {
        // An unknown birthday gives an empty string here, while getAgeMonths gives 0.
        if (birthdayMs <= 0) return ""
        val months = getAgeMonths()
        val y = months / 12
        val m = months % 12
        // For example, 14 months gives "1 岁 2 个月", 24 gives "2 岁", and under one month gives "0
        // 个月".
        return when {
            y <= 0 -> "${m} 个月"
            m == 0 -> "${y} 岁"
            else -> "${y} 岁 ${m} 个月"
        }
    }
}
