/*
 * One wallpaper file: its URL, MIME type, width and height, each null when absent.
 */
package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

data class WallpaperAsset(
    @SerializedName("url") val url: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
)
