package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/**
 * A content item with its body as [ContentBlock]s (type is one of [ContentBlockType]).
 */
data class ContentDetail(
    @SerializedName("id") val id: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("summary") val summary: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("blocks") val blocks: List<ContentBlock>? = null,
)
