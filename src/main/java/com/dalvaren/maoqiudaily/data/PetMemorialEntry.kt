package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * 宠物纪念：归档一只宝贝时记录的纪念信息。
 *
 * @property babyId 已归档的宝贝 id。
 * @property archivedAt 归档时间戳（毫秒）。
 * @property memorialDay 纪念日。
 */
data class PetMemorialEntry(
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("archived_at") val archivedAt: Long,
    @SerializedName("memorial_day") val memorialDay: String,
)
