/*
 * Send-code reply; success is null when the JSON omits it.
 */
package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

data class SendCodeData(
    @SerializedName("success") val success: Boolean? = null,
)
