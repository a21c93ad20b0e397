/*
 * Gson model for one wallpaper category as returned by the API.
 */
package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, which gives the class a no-argument constructor.
 */
data class WallpaperType(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("typename") val typeName: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("backimg") val backImage: String = "",
    @SerializedName("photosCount") val photosCount: Int = 0
)
