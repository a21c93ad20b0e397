package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, and a missing JSON key leaves that field null.
 */
data class ContentItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("summary") val summary: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
)
