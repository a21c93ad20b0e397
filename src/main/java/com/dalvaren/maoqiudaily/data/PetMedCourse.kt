package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * 用药疗程：按"每天 n 次 × k 天"计算总次数，记录累计打卡进度。
 *
 * @property babyId 所属宝贝 id。
 * @property drug 药品名称。
 * @property dosage 单次剂量，显示用文案，不参与计算。
 * @property perDay 每天需用药次数。总次数 = perDay × days。
 * @property days 整个疗程天数。
 * @property startAt 开始时间。
 * @property taken 累计打卡次数。
 * @property archived 是否已归档。
 */
data class PetMedCourse(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("drug") val drug: String,
    @SerializedName("dosage") val dosage: String,
    @SerializedName("per_day") val perDay: Int,
    @SerializedName("days") val days: Int,
    @SerializedName("start_at") val startAt: Long,
    @SerializedName("taken") val taken: Int,
    @SerializedName("archived") val archived: Boolean,
) {
    /** 总次数（每天 n 次 × 疗程 k 天）；用作进度条分母。 */
    val totalTimes: Int get() = perDay * days
    /** 进度 0..1；总次数为 0 时为 0。 */
    val progress: Float get() = if (totalTimes > 0) (taken.toFloat() / totalTimes).coerceIn(0f, 1f) else 0f
    /** 打卡次数已达总次数。 */
    val finished: Boolean get() = taken >= totalTimes
}
