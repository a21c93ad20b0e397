/*
 * User profile model; every field is nullable and defaults to null, so missing keys parse without
 * error.
 */
package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("id") val id: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("nickname") val nickname: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("user_id") val userId: Long? = null,
)
