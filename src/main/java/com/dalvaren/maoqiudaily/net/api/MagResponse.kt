package com.dalvaren.maoqiudaily.net.api

import com.google.gson.annotations.SerializedName

/**
 * pethome 社区接口的列表响应；缺少 "list" 时为空列表。
 */
data class MagResponse<T>(
    @SerializedName("list") val list: List<T> = emptyList(),
)
