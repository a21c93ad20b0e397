package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/**
 * 壁纸项
 */
data class WallpaperItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("img") val img: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("isDynamic") val isDynamic: String = "0",
    @SerializedName("create_time") val createTime: String = ""
)
