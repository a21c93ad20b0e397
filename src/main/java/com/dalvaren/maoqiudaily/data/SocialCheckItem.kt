/*
 * Maps one checklist item for a baby, with its done flag and completion time, to JSON keys.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * When doneAt is left out in Kotlin code, it defaults to 0L.
 */
data class SocialCheckItem(
    @SerializedName("id")
    val id: String,
    @SerializedName("baby_id")
    val babyId: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("done")
    val done: Boolean,
    @SerializedName("done_at")
    val doneAt: Long = 0L
)
