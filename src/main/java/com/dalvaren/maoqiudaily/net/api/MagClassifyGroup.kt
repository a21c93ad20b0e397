package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/** 品种大类及其下的圈（品种）。 */
data class MagClassifyGroup(
    @SerializedName("name") val name: String = "",
    @SerializedName("circles") val circles: List<MagCircle> = emptyList(),
)
