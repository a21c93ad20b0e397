/*
 * One block of a content detail with every field nullable. Its type string is compared with
 * ContentBlockType values, and text or image_url with alt carry the body.
 */
package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

data class ContentBlock(
    @SerializedName("type") val type: String? = null,
    @SerializedName("text") val text: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("alt") val alt: String? = null,
)
