package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/** 圈（品种），name 即品种名。 */
data class MagCircle(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
)
