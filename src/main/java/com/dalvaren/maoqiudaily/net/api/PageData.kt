package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/**
 * One page of content items; a missing "items" stays null.
 */
data class PageData(
    @SerializedName("items") val items: List<ContentItem>? = null,
)
