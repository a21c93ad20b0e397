/*
 * Tests the check-in tab of MainActivity against the stores behind it, using the sample pet
 * present on first run. openCheckin launches MainActivity, taps the tab and records the current
 * pet id. Helpers look up the tab's fragment view by tag and find habit cells by name. Each test
 * clicks views, then checks both the data in PetProfileStore or PetDailyStore and what the page
 * shows, pausing and resuming the activity where the page has to reload. Activities opened by a
 * click come back as recorded intents, which started launches for real.
 */
package com.dalvaren.maoqiudaily.daily

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.LocalTrainingGuide
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.ui.daily.TrainingFormActivity
import com.dalvaren.maoqiudaily.ui.daily.TrainingGuideActivity
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.util.PetDailyStore
import com.dalvaren.maoqiudaily.util.PetLocalAnalytics
import com.dalvaren.maoqiudaily.util.PetProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Checkin tab in MainActivity, on the sample pet the first run seeds. */
class CheckinTest : AppTestBase() {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it always reads the activity of the current controller.
     */
    private val main get() = controller.get()
    private lateinit var babyId: String
    /**
     * Recomputed from the clock on each read, in the same day-key format the stores use.
     */
    private val today get() = PetLocalAnalytics.dayKey(System.currentTimeMillis())

    @Before
    fun openCheckin() {
        controller = launch(MainActivity::class.java)
        // Idling between steps lets posted fragment and view work finish before the next lookup.
        idle()
        main.findViewById<View>(R.id.tab_checkin).performClick()
        idle()
        babyId = PetProfileStore.getCurrentProfile()!!.id
    }

    /**
     * Looked up on every call rather than cached, so callers always get the fragment's current
     * view.
     */
    private fun page(): View = main.supportFragmentManager.findFragmentByTag("tag_checkin")!!.requireView()

    /**
     * The grid holds rows of cells. Flattening two levels and matching the name text finds the
     * cell, and first throws if no cell matches.
     */
    private fun habitCell(name: String) = page().findViewById<ViewGroup>(R.id.ll_ck_habit_grid).children
        .flatMap { (it as ViewGroup).children }
        .first { it.findViewById<TextView>(R.id.tv_habit_cell_name)?.text == name }

    /** Launches the activity the last click started, after checking it is [type]. */
    private fun <T : android.app.Activity> started(type: Class<T>): T {
        // Consumes one recorded start, and fails unless it targets the expected class.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return launch(type, intent).get()
    }

    @Test
    fun habitCellChecksInUntilQuota() {
        // habitCell is looked up again for each tap, so the click reaches the redrawn cell.
        repeat(3) { habitCell("喂食").findViewById<View>(R.id.btn_habit_cell_done).performClick() }
        // 喂食 asks twice a day; the done cell takes no third check-in.
        assertEquals(2, PetProfileStore.countHabitChecks(babyId, "喂食", today))
        // The counter text reads done/required.
        assertEquals("2/2", habitCell("喂食").findViewById<TextView>(R.id.tv_habit_cell_count).text.toString())
    }

    @Test
    fun socialRowToggles() {
        // A lambda, so each use reads the first social row afresh after a click redraws the list.
        val row = { page().findViewById<ViewGroup>(R.id.ll_ck_social).getChildAt(0) }
        row().performClick()
        assertTrue(PetDailyStore.getSocialItems(babyId)[0].done)
        assertEquals(main.getString(R.string.yy_ck_done_mark), row().findViewById<TextView>(R.id.tv_social_mark).text)
        // The second click clears the item, and the third click below sets it again before a
        // second pet is added.
        row().performClick()
        assertFalse(PetDailyStore.getSocialItems(babyId)[0].done)
        row().performClick()

        // A second pet gets its own checklist; the first keeps its items and marks.
        PetProfileStore.saveProfile(PetProfile("p2", "可乐", "cat", "", 0, 0L, 0f, 0f, false, emptyList(), "", true))
        // The assertions below expect p2 to be the pet shown once the activity resumes.
        controller.pause().resume()
        row().performClick()
        // Both first items end up done: p2's from this click, and the sample pet's from the third
        // click above.
        assertEquals(listOf(true, true), listOf("p2", babyId).map { PetDailyStore.getSocialItems(it)[0].done })
        // Each pet's checklist holds five social items.
        assertEquals(listOf(5, 5), listOf("p2", babyId).map { PetDailyStore.getSocialItems(it).size })
    }

    @Test
    fun trainingFormSavesLogShownOnCheckin() {
        page().findViewById<View>(R.id.btn_ck_train).performClick()
        val form = started(TrainingFormActivity::class.java)
        form.findViewById<EditText>(R.id.et_train_skill).setText("坐下")
        // After choosing this card, the saved log is expected to hold 15 minutes and success
        // false.
        form.findViewById<View>(R.id.card_tier_partial).performClick()
        form.findViewById<View>(R.id.btn_train_save).performClick()
        // 400ms of looper time lets the save complete and finish the form.
        idle(400)
        assertTrue(form.isFinishing)
        val log = PetDailyStore.getTrainingLogs(babyId).single()
        assertEquals(listOf("坐下", 15, false, today), listOf(log.skill, log.durationMin, log.success, log.day))
        // Resuming reloads the tab, so its training list shows the one new log.
        controller.pause().resume()
        assertEquals(1, page().findViewById<ViewGroup>(R.id.ll_ck_train).childCount)
    }

    @Test
    fun trainingGuideOpensArticleSheet() {
        page().findViewById<View>(R.id.card_train_guide_entry).performClick()
        val guide = started(TrainingGuideActivity::class.java)
        val list = guide.findViewById<RecyclerView>(R.id.rv_train_guide)
        // Clicks the second row of the guide list.
        list.getChildAt(1).performClick()
        idle()
        // The article opens as a dialog fragment under this tag. Its title must match the second
        // dog article, the same index as the row clicked.
        val sheet = guide.supportFragmentManager.findFragmentByTag("GuideArticleSheet") as DialogFragment
        assertEquals(LocalTrainingGuide.articlesForSpecies("dog")[1].title,
            sheet.requireView().findViewById<TextView>(R.id.tv_article_title).text.toString())
    }
}
