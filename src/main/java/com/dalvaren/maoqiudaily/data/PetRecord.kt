/*
 * Holds one logged pet entry as a Gson-mapped data class, with each Kotlin property tied to a
 * snake_case JSON key through SerializedName. The companion object provides the string codes the
 * type, mood and category fields are compared against. It also turns a mood code into its display
 * label.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

data class PetRecord(
    @SerializedName("id")
    val id: String,
    @SerializedName("baby_id")
    val babyId: String,
    @SerializedName("type")
    val type: String,
    @SerializedName("category")
    val category: String,
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("title")
    val title: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("mood")
    val mood: String,
    @SerializedName("tags")
    val tags: List<String>,
    @SerializedName("media_urls")
    val mediaUrls: List<String>,
    @SerializedName("location")
    val location: String,
    @SerializedName("metrics")
    val metrics: Map<String, Float>,
    @SerializedName("favorite")
    val favorite: Boolean
) {
    /**
     * The shared codes live here so that writers and readers of the string fields compare against
     * the same constants.
     */
    companion object {
        const val TYPE_FEED = "FEED"
        const val TYPE_SLEEP = "SLEEP"
        const val TYPE_DIAPER = "DIAPER"
        const val TYPE_GROWTH = "GROWTH"
        const val TYPE_DIARY = "DIARY"
        const val TYPE_MEDICINE = "MEDICINE"
        const val TYPE_TEMP = "TEMP"

        const val MOOD_HAPPY = "HAPPY"
        const val MOOD_CALM = "CALM"
        const val MOOD_ANGRY = "ANGRY"
        const val MOOD_CRY = "CRY"
        const val MOOD_NORMAL = "NORMAL"

        const val CAT_WALK = "WALK"
        const val CAT_SNACK = "SNACK"
        const val CAT_BEHAVIOR = "BEHAVIOR"
        /**
         * This sits with the CAT_ codes but is named as a TYPE_ code; callers reach it as
         * PetRecord.TYPE_STOOL.
         */
        const val TYPE_STOOL = "STOOL"

        /**
         * Matching is exact and case-sensitive, so lowercase or unknown codes get the MOOD_NORMAL
         * label through the else branch, and the result is never empty.
         */
        fun moodLabel(mood: String) = when (mood) {
            MOOD_HAPPY -> "超开心"
            MOOD_CALM -> "佛系"
            MOOD_ANGRY -> "小脾气"
            MOOD_CRY -> "委屈"
            MOOD_NORMAL -> "还行"
            else -> "还行"
        }
    }
}
