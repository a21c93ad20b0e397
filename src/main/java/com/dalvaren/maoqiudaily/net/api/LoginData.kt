package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/**
 * What UserPrefs.saveLogin keeps: the token, its type and the user. Every field may be absent.
 */
data class LoginData(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("token_type") val tokenType: String? = null,
    @SerializedName("user") val user: UserInfo? = null,
)
