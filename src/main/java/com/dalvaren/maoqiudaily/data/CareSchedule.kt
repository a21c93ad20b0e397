package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * 驱虫/疫苗计划：带周期的日程。
 * nextAt = lastAt + intervalDays。
 */
data class CareSchedule(
    @SerializedName("id") val id: String,
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("title") val title: String,
    @SerializedName("last_at") val lastAt: Long,        // 上次做的时间（毫秒）
    @SerializedName("interval_days") val intervalDays: Int,
    @SerializedName("done") val done: Boolean,
) {
    /** 下次应做的时间（毫秒） */
    val nextAt: Long get() = lastAt + intervalDays * 86_400_000L

    /** 距下次的天数；负数表示已过期 */
    val remainDays: Long
        get() = ((nextAt - System.currentTimeMillis()).let { if (it >= 0) it / 86_400_000L else -((-it + 86_400_000L - 1) / 86_400_000L) })
}
