package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/**
 * Phone login with the code that sendCode delivered; sent as "phone", "code" and "package_name".
 */
data class LoginReq(
    @SerializedName("phone") val phone: String,
    @SerializedName("code") val code: String,
    @SerializedName("package_name") val packageName: String,
)
