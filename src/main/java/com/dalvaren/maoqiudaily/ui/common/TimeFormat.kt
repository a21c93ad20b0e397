/*
 * Formats a millisecond timestamp in the device's default time zone. It gives "今儿 HH:mm" for the
 * current day, "昨儿 HH:mm" for the previous day, and the full year-month-day with time otherwise.
 */
package com.dalvaren.maoqiudaily.ui.common

import java.util.Calendar
import java.util.Locale

object TimeFormat {
    fun relativeDateTime(createdAt: Long): String {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = createdAt }
        // 跨年时 dayIndex 之差不等于 1，单独比较前一天
        val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        // Example: at 2024-01-01 the yesterday check matches 2023-12-31 (index 2023365), while
        // plain subtraction would give 2024001 − 2023365 = 636. Future times give a negative diff
        // and fall through to the full date.
        val dayOfYearDiff =
            if (dayIndex(yesterday) == dayIndex(then)) 1L else dayIndex(now) - dayIndex(then)
        val time = String.format(Locale.getDefault(), "%02d:%02d", then.get(Calendar.HOUR_OF_DAY), then.get(Calendar.MINUTE))
        return when (dayOfYearDiff) {
            0L -> "今儿 $time"
            1L -> "昨儿 $time"
            else -> String.format(
                Locale.getDefault(),
                "%d-%02d-%02d %02d:%02d",
                then.get(Calendar.YEAR),
                then.get(Calendar.MONTH) + 1,
                then.get(Calendar.DAY_OF_MONTH),
                then.get(Calendar.HOUR_OF_DAY),
                then.get(Calendar.MINUTE)
            )
        }
    }

    /**
     * DAY_OF_YEAR never exceeds 366, so year*1000 + day is unique per calendar day and sorts in
     * date order, e.g. 2024-03-01 gives 2024061.
     */
    fun dayIndex(calendar: Calendar): Long =
        calendar.get(Calendar.YEAR) * 1000L + calendar.get(Calendar.DAY_OF_YEAR)
}
