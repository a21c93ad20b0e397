package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/**
 * A null contact is left out of the JSON by Gson.
 */
data class FeedbackRequest(
    @SerializedName("client_request_id") val clientRequestId: String,
    @SerializedName("content") val content: String,
    @SerializedName("contact") val contact: String?,
    @SerializedName("app_name") val appName: String,
    @SerializedName("package_name") val packageName: String,
    @SerializedName("version_code") val versionCode: Int,
)
