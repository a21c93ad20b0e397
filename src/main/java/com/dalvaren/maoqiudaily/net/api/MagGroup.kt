package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/** 社区分组：id 传给 getCircles 的 group_id。 */
data class MagGroup(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
)
