/*
 * Checks the date arithmetic of PetLocalAnalytics and the food-transition ratio of PetDailyStore
 * against fixed New York timestamps and timestamps relative to the current day. Each test builds
 * its input with the helpers below and only asserts on returned values. The default time zone is
 * swapped before each test and put back after it, so the helpers and the code under test read the
 * same zone.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.data.CareSchedule
import com.dalvaren.maoqiudaily.data.FoodTransitionPlan
import com.dalvaren.maoqiudaily.data.PetRecord
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/**
 * The day rules Today, Checkin and the report rest on: day keys, streaks, overdue schedules,
 * metric series and the food-transition day. Local time is New York, whose days are 23 or 25
 * hours long at the daylight-saving changes.
 */
class AnalyticsTest : AppTestBase() {

    private val savedZone = TimeZone.getDefault()

    @Before
    fun zone() = TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    /**
     * Month is 1-based here and converted for Calendar's 0-based field; clear() also zeroes
     * seconds and milliseconds, so the same arguments always give the same instant in the default
     * zone.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int, min: Int = 0) =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, min) }.timeInMillis

    /**
     * Keeps today's date and seconds, sets the hour, then steps back n calendar days, so the
     * wall-clock hour stays the same across a clock change; the result can lie later today than
     * now.
     */
    private fun daysAgo(n: Int, h: Int) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, 0); add(Calendar.DAY_OF_MONTH, -n)
    }.timeInMillis

    /**
     * The id is built from the timestamp, so records at different instants never share an id; only
     * the time and metrics vary between records.
     */
    private fun rec(ts: Long, metrics: Map<String, Float> = emptyMap()) =
        PetRecord("r$ts", "b", "GROWTH", "GROWTH", ts, "", "", "", emptyList(), emptyList(), "", metrics, false)

    @Test
    fun dayKeyTurnsAtLocalMidnight() {
        val newYear = at(2025, 1, 1, 0)
        // One millisecond before local midnight, 23:59:59.999 on 31 December, must still key to
        // the old year.
        assertEquals("20241231", PetLocalAnalytics.dayKey(newYear - 1))
        assertEquals("20250101", PetLocalAnalytics.dayKey(newYear))
        // 23:30 local is already the next day in UTC.
        assertEquals("20250309", PetLocalAnalytics.dayKey(at(2025, 3, 9, 23, 30)))
    }

    @Test
    fun foodTransitionDayAndMixAcrossYearEnd() {
        // The expected indices below require counting calendar days: subtracting the keys as
        // numbers would give 8872 for 20250101 instead of 3.
        PetDailyStore.saveFoodTransition(FoodTransitionPlan("b", "20241229", "旧粮", "新粮"))
        assertEquals(0 to 0.25f, PetDailyStore.foodTransitionRatio("b", "20241229"))
        assertEquals(3 to 0.5f, PetDailyStore.foodTransitionRatio("b", "20250101"))
        assertEquals(4 to 0.75f, PetDailyStore.foodTransitionRatio("b", "20250102"))
        // Twenty-two days after the start, the index stays at 6 with the full mix, so the day
        // index is capped.
        assertEquals(6 to 1f, PetDailyStore.foodTransitionRatio("b", "20250120"))
        // A day before the start counts as the first day.
        assertEquals(0 to 0.25f, PetDailyStore.foodTransitionRatio("b", "20241201"))
        // Saving again for the same pet replaces the plan; with active false, no ratio is returned
        // at all.
        PetDailyStore.saveFoodTransition(FoodTransitionPlan("b", "20241229", "旧粮", "新粮", active = false))
        assertNull(PetDailyStore.foodTransitionRatio("b", "20250101"))
    }

    @Test
    fun foodTransitionDayCountsCalendarDaysOverClockChange() {
        // 9 March 2025 has 23 hours in New York: two days on is still day index 2.
        PetDailyStore.saveFoodTransition(FoodTransitionPlan("b", "20250308", "旧粮", "新粮"))
        // From 8 to 10 March is only 47 hours, so dividing elapsed milliseconds by 24 hours and
        // truncating would give day 1, not the expected 2.
        assertEquals(2 to 0.5f, PetDailyStore.foodTransitionRatio("b", "20250310"))
        // From 1 to 3 November is 49 hours, because 2 November 2025 has 25 hours in New York.
        PetDailyStore.saveFoodTransition(FoodTransitionPlan("b", "20251101", "旧粮", "新粮"))
        assertEquals(2 to 0.5f, PetDailyStore.foodTransitionRatio("b", "20251103"))
    }

    @Test
    fun currentStreakStartsTodayOrYesterdayAndEndsAtGap() {
        val base = listOf(rec(daysAgo(1, 23)), rec(daysAgo(2, 1)), rec(daysAgo(2, 20)), rec(daysAgo(4, 12)))
        // Today has no record, so counting starts yesterday: yesterday and two days ago (two
        // records, one day) give 2, and the empty third day ends the run before day four.
        assertEquals(2, PetLocalAnalytics.currentStreak(base))
        // A record at today's midnight makes today count, extending the run to 3.
        assertEquals(3, PetLocalAnalytics.currentStreak(base + rec(daysAgo(0, 0))))
        // The latest record is two days old, so the streak is broken and the result is 0.
        assertEquals(0, PetLocalAnalytics.currentStreak(listOf(rec(daysAgo(2, 12)), rec(daysAgo(3, 12)))))
    }

    @Test
    fun longestStreakJoinsDaysOverMonthEndAndClockChange() {
        // Given unsorted on purpose; 2025 is not a leap year, so 28 February and 1 March are
        // adjacent days.
        val records = listOf(
            at(2025, 2, 27, 9), at(2025, 3, 1, 22), at(2025, 2, 28, 23), at(2025, 2, 28, 1), // run of 3, one day twice
            at(2025, 3, 8, 23), at(2025, 3, 9, 0), at(2025, 3, 10, 0), at(2025, 3, 11, 12), // run of 4 over 9 March
        ).map { rec(it) }
        // The second run, 8 to 11 March, crosses the 23-hour day and is the longer one.
        assertEquals(4, PetLocalAnalytics.longestStreak(records))
        assertEquals(0, PetLocalAnalytics.longestStreak(emptyList()))
    }

    @Test
    fun overdueSchedulesArePastDueAndNotDone() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Every schedule gets the same 7 and differs only in its last time and done flag.
        fun sch(id: String, lastAt: Long, done: Boolean = false) = CareSchedule(id, "b", "VACCINE", id, lastAt, 7, done)
        val overdue = PetLocalAnalytics.overdueSchedules(listOf(
            sch("late", now - 7 * day - 60_000),
            sch("lateDone", now - 9 * day, done = true),
            sch("dueSoon", now - 7 * day + 60_000),
            sch("fresh", now - day),
        ))
        // Seven days and one minute past is due, but one minute short of seven days is not, and a
        // done schedule is left out even when late.
        assertEquals(listOf("late"), overdue.map { it.id })
    }

    @Test
    fun metricSeriesTakesDaysLastValueAndDeltaItsWindow() {
        val records = listOf(
            rec(daysAgo(0, 18), mapOf("weight" to 5.6f)),
            rec(daysAgo(0, 9), mapOf("weight" to 5.4f)),
            rec(daysAgo(6, 8), mapOf("weight" to 5.2f)),
            rec(daysAgo(7, 23), mapOf("weight" to 5.0f)),
            rec(daysAgo(3, 12), mapOf("duration" to 30f)),
        )
        // One point per day, oldest first; today keeps its 18:00 value 5.6 over the 09:00 value
        // 5.4 although that record is listed first, and the record without weight adds nothing.
        assertEquals(listOf(5.0f, 5.2f, 5.6f), PetLocalAnalytics.metricSeries(records, "weight").map { it.second })
        // The 7-day window keeps six days ago (5.2) but not the 23:00 reading seven days ago, so
        // 5.6 − 5.2 = 0.4.
        assertEquals(0.4f, PetLocalAnalytics.metricDelta(records, "weight", 7), 1e-4f)
        // Thirty days reach the oldest reading: 5.6 − 5.0 = 0.6.
        assertEquals(0.6f, PetLocalAnalytics.metricDelta(records, "weight", 30), 1e-4f)
        // A one-day window holds only today's single point, so the change is exactly zero.
        assertEquals(0f, PetLocalAnalytics.metricDelta(records, "weight", 1), 0f)
    }
}
