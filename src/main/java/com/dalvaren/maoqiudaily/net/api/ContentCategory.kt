/*
 * Every field is nullable with a null default. A missing key therefore leaves that field null
 * instead of failing.
 */
package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

data class ContentCategory(
    @SerializedName("id") val id: String? = null,
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
)
