/*
 * Computes streaks, overdue schedules and per-day metric series from lists passed in, and holds no
 * state of its own. Day boundaries come from dayStart, which truncates a timestamp to local
 * midnight and then shifts it by whole calendar days. longestStreak, metricSeries and metricDelta
 * all group by that midnight value. In metricSeries, associate keeps the last value for each day
 * key, and the records are sorted by time first, which is why the latest record of a day wins. The
 * day-key and current-streak helpers delegate to PetProfileStore and PetMemoStore.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.data.CareSchedule
import com.dalvaren.maoqiudaily.data.PetRecord
import java.util.Calendar

/**
 * 宠物本地统计：日 key、连续记录天数、逾期护理计划、指标序列与变化。纯本地计算。
 */
object PetLocalAnalytics {

    /** 日 key（yyyyMMdd，本地时区），与 [PetProfileStore.formatDay] 相同。 */
    fun dayKey(ms: Long): String = PetProfileStore.formatDay(ms)

    /** 当前连续记录天数：今天无记录则从昨天起算，规则同 [PetMemoStore.getContinuousDays]。 */
    fun currentStreak(records: List<PetRecord>): Int =
        PetMemoStore.getContinuousDays(records.map { it.timestamp })

    /** 历史上最长的连续记录天数（按本地自然日去重）。 */
    fun longestStreak(records: List<PetRecord>): Int {
        var best = 0
        var run = 0
        var prev: Long? = null
        // Turning the midnights into a sorted set removes duplicate days and orders them, so three
        // records on one day count as a single day.
        for (start in records.map { dayStart(it.timestamp, 0) }.toSortedSet()) {
            // A day directly after the previous one extends the run; any gap starts a new one.
            run = if (prev != null && dayStart(prev, 1) == start) run + 1 else 1
            // Example: days 1, 2, 3, 5 and 6 give runs 1, 2, 3, 1, 2, so best ends as 3.
            best = maxOf(best, run)
            prev = start
        }
        return best
    }

    /** 已过下次应做时间、仍未完成的护理计划（见 [CareSchedule.remainDays]）。 */
    fun overdueSchedules(schedules: List<CareSchedule>): List<CareSchedule> =
        schedules.filter { !it.done && it.remainDays < 0 }

    /**
     * 近 [days] 天（含今天）内指标的变化：最后一个点减第一个点；不足两个点时为 0。
     */
    fun metricDelta(records: List<PetRecord>, metric: String, days: Int): Float {
        // days 7 gives an offset of -6, so the window starts at midnight six days ago and includes
        // today. days 1 keeps only today. days 0 moves the cutoff to tomorrow's midnight, leaving
        // the series empty.
        val cutoff = dayStartOffset(-(days - 1))
        val series = metricSeries(records, metric).filter { it.first >= cutoff }
        // A window with one point or none returns 0 instead of a change.
        if (series.size < 2) return 0f
        return series.last().second - series.first().second
    }

    /**
     * 指标按日的 (dayStartMs, value) 序列，按日期升序；同一天有多条时取当天最晚那条的值。
     */
    fun metricSeries(records: List<PetRecord>, metric: String): List<Pair<Long, Float>> =
        records.filter { it.metrics.containsKey(metric) }
            .sortedBy { it.timestamp }
            .associate { dayStart(it.timestamp, 0) to it.metrics.getValue(metric) }
            .toList()
            .sortedBy { it.first }

    /** 今天零点偏移 [days] 天后的零点（本地时区），如 -6 为 6 天前的零点。 */
    fun dayStartOffset(days: Int): Long = dayStart(System.currentTimeMillis(), days)

    /**
     * Truncates to local midnight first, then shifts by calendar days with Calendar.add.
     */
    private fun dayStart(ms: Long, offsetDays: Int): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_MONTH, offsetDays)
    }.timeInMillis
}
