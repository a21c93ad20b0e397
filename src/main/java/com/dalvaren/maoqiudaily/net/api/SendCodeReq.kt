/*
 * Request body pairing a phone number with a package name.
 */
package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

data class SendCodeReq(
    @SerializedName("phone") val phone: String,
    @SerializedName("package_name") val packageName: String,
)
