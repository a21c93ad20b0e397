/*
 * Exercises the Today tab on the first-run sample pet. Tests tap ritual rows, the food bar, to-do
 * rows and the check-in button. Each tap's effect is checked both in PetProfileStore or
 * PetDailyStore and in the redrawn views. today is the day key of the current time, so every count
 * asserted is that of the day the test runs.
 */
package com.dalvaren.maoqiudaily.daily

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.util.PetDailyStore
import com.dalvaren.maoqiudaily.util.PetLocalAnalytics
import com.dalvaren.maoqiudaily.util.PetProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Today tab in MainActivity, on the sample pet the first run seeds. */
class TodayTest : AppTestBase() {

    private lateinit var main: MainActivity
    private lateinit var babyId: String
    /**
     * A getter, so each read takes the current time instead of a value fixed when the test object
     * was built.
     */
    private val today get() = PetLocalAnalytics.dayKey(System.currentTimeMillis())

    @Before
    fun openToday() {
        main = launch(MainActivity::class.java).get()
        idle()
        babyId = PetProfileStore.getCurrentProfile()!!.id
    }

    private fun page(): View = main.supportFragmentManager.findFragmentByTag("tag_today")!!.requireView()

    /**
     * First to-do row whose title starts with name, or null when none does; titles can carry a
     * count suffix such as （1 / 2）, hence startsWith rather than equality.
     */
    private fun todo(name: String) = page().findViewById<LinearLayout>(R.id.ll_today_todos).children
        .firstOrNull { it.findViewById<TextView>(R.id.tv_todo_title).text.startsWith(name) }

    @Test
    fun ritualTickChecksTheHabitInOnce() {
        // Looks the first ritual row up again on each call, so a row redrawn after a tap is still
        // the one clicked and read.
        val feed = { page().findViewById<ViewGroup>(R.id.ll_today_rituals).getChildAt(0) }
        feed().performClick()
        feed().performClick()
        // Two taps leave one check: a second tap on a done ritual neither adds a check nor undoes
        // the first.
        assertEquals(1, PetProfileStore.countHabitChecks(babyId, "喂食", today))
        assertEquals(main.getString(R.string.yy_today_ritual_done),
            feed().findViewById<TextView>(R.id.tv_ritual_state).text.toString())
    }

    @Test
    fun foodBarStartsTransitionToday() {
        page().findViewById<View>(R.id.card_food_bar).performClick()
        assertEquals(today, PetDailyStore.getFoodTransition(babyId)!!.startDay)
        // Only the leading day-1 text is checked; anything after it in the description may vary.
        assertTrue(page().findViewById<TextView>(R.id.tv_food_bar_desc).text.startsWith("换粮第 1 天 · 新粮占 25%"))
    }

    @Test
    fun todoTapCompletesHabitAndLeavesList() {
        todo("饮水")!!.performClick()
        assertEquals(1, PetProfileStore.countHabitChecks(babyId, "饮水", today))
        // One tap finishes 饮水, so its row leaves the list.
        assertEquals(null, todo("饮水"))
        // 喂食 needs two a day: one tap only moves its count.
        todo("喂食")!!.performClick()
        assertEquals("喂食（1 / 2）", todo("喂食")!!.findViewById<TextView>(R.id.tv_todo_title).text.toString())
    }

    @Test
    fun goToCheckinSwitchesTab() {
        page().findViewById<View>(R.id.btn_today_go_checkin).performClick()
        idle()
        // The button alone must swap the visible fragment and select the tab on the tab bar.
        assertTrue(main.supportFragmentManager.findFragmentByTag("tag_checkin")!!.isVisible)
        assertFalse(main.supportFragmentManager.findFragmentByTag("tag_today")!!.isVisible)
        assertTrue(main.findViewById<View>(R.id.tab_checkin).isSelected)
    }
}
