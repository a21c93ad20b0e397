package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/** 反馈回执。 */
data class FeedbackReceipt(
    @SerializedName("id") val id: String,
    @SerializedName("status") val status: String,
    @SerializedName("created_at") val createdAt: String?,
)
