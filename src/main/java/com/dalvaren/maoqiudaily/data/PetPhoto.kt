/*
 * Gson-mapped record of a photo linked to a pet through baby_id. It holds width, height, size,
 * timestamp, caption and scene, and isLocal tells device URIs apart from other URLs.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

// ────────────────────────────────────────
// 宠物关联照片
// ────────────────────────────────────────

data class PetPhoto(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("url") val url: String,
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
    @SerializedName("size") val size: Int,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("caption") val caption: String,
    @SerializedName("scene") val scene: String
) {
    fun isLocal() = url.startsWith("content://") || url.startsWith("file://")
}
