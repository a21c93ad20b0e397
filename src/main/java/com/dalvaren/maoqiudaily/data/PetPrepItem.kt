/*
 * Gson-mapped checklist entry for a pet, keyed by baby_id, grouped by a scene string and carrying
 * a done flag and a sort_order integer.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

// ────────────────────────────────────────
// 准备清单
// ────────────────────────────────────────

data class PetPrepItem(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("scene") val scene: String,
    @SerializedName("title") val title: String,
    @SerializedName("note") val note: String,
    @SerializedName("done") val done: Boolean,
    @SerializedName("sort_order") val sortOrder: Int
) {
    /**
     * scene is a plain String, so these constants are the expected values but nothing here rejects
     * other strings.
     */
    companion object {
        const val SCENE_BOARDING = "BOARDING"
        const val SCENE_CLINIC = "CLINIC"
        const val SCENE_TRAVEL = "TRAVEL"
        const val SCENE_NEWBIE = "NEWBIE"
    }
}
