/*
 * Maps a text entry with its id and creation time to JSON keys.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

data class RecordItem(
    @SerializedName("id") val id: String,
    @SerializedName("content") val content: String,
    @SerializedName("created_at") val createdAt: Long,
)
