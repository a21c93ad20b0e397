package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * 敏感操作日志：记录成员执行过的操作，供事后追溯。
 *
 * @property memberId 执行操作的成员 id。
 * @property action 操作标识。
 * @property detail 操作详情，便于人工核对。
 * @property at 操作时间戳。
 */
data class OperationLogEntry(
    @SerializedName("id") val id: String,
    @SerializedName("member_id") val memberId: String,
    @SerializedName("action") val action: String,
    @SerializedName("detail") val detail: String,
    @SerializedName("at") val at: Long,
)
