package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/** 通用渠道的反馈表单。 */
data class GenericFeedbackRequest(
    @SerializedName("content") val content: String,
    @SerializedName("contact") val contact: String?,
    @SerializedName("user_id") val userId: Int,
)
