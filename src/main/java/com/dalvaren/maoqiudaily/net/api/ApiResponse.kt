/*
 * Generic envelope with an integer code, a message and typed data, plus an optional string
 * error_code.
 */
package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T,
    @SerializedName("error_code") val errorCode: String? = null,
)
