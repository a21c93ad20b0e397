/*
 * Runs the Track tab against location fixes fed through the shadow LocationManager and against
 * walk records added straight to PetProfileStore. The walk test grants location permission, opens
 * the tab with openTrack and starts a walk. It feeds fixes through fix, then pauses, resumes and
 * ends the walk. The tag sheet that ending shows is read, two tags are picked and saved, and the
 * stored record, the summary and the history row are compared. The other tests check that a paused
 * timer survives two cancelled ends, and that the range control filters the history list by age.
 */
package com.dalvaren.maoqiudaily.daily

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.PetRecord
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.ui.widget.PetSegmentedView
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Track tab in MainActivity: a walk fed by simulated GPS fixes, and the history's day range. */
class TrackTest : AppTestBase() {

    private lateinit var main: MainActivity
    private lateinit var babyId: String

    @Before
    fun samplePet() {
        babyId = PetProfileStore.getCurrentProfile()!!.id
    }

    /**
     * Launches MainActivity only when called, so a test can grant permissions or add records
     * before the tab first loads.
     */
    private fun openTrack(): View {
        main = launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.tab_track).performClick()
        idle()
        return main.supportFragmentManager.findFragmentByTag("tag_track")!!.requireView()
    }

    /** A fix from [provider] [north] metres north of a fixed start point, 5 s after the last one. */
    private fun fix(north: Double, provider: String = LocationManager.GPS_PROVIDER) {
        // Moves time on 5 s before each fix, so successive fixes carry later times.
        idle(5000)
        shadowOf(main.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(provider).apply {
                // 110,852 m per degree of latitude turns north into a latitude offset; longitude
                // is fixed, so fix(60.0) lies 54 m beyond fix(6.0).
                latitude = 30.0 + north / 110_852.0
                longitude = 120.0
                time = System.currentTimeMillis()
                // Both wall time and elapsed realtime are stamped on the fix from the current
                // clocks.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
        )
        idle()
    }

    @Test
    fun walkWithLocationsIsSavedWithDistanceAndTags() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val page = openTrack()
        // Enables the network provider, so the coarse network fix below comes from an enabled
        // provider.
        shadowOf(main.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        page.findViewById<View>(R.id.btn_walk_start).performClick()
        // 3 m steps add up once 5 m from the last counted point (6 m), then 54 m count; a 2 m
        // jitter, a coarse network fix 40 m off and a 340 m jump do not.
        fix(0.0); fix(3.0); fix(6.0); fix(9.0); fix(60.0)
        fix(100.0, LocationManager.NETWORK_PROVIDER); fix(62.0); fix(400.0)
        // While paused a fix 50 m on counts for nothing.
        page.findViewById<View>(R.id.btn_walk_pause).performClick()
        fix(450.0)
        page.findViewById<View>(R.id.btn_walk_pause).performClick()
        // The expected total of 0.110 km is 6 + 54 + 50 m, the last 50 being the step from 400 to
        // 450 after resuming.
        fix(400.0); fix(450.0)
        page.findViewById<View>(R.id.btn_walk_end).performClick()

        val sheet = ShadowDialog.getLatestDialog()
        val summary = sheet.findViewById<TextView>(R.id.tv_sheet_timer_summary).text.toString()
        // Chips are read in view order, so the assertion checks both which tags are offered and
        // their order; chips[0] and chips[2] below rely on that order.
        val chips = sheet.findViewById<ChipGroup>(R.id.cg_walk_tags).children.map { it as Chip }.toList()
        assertEquals(listOf("雨天", "夜间", "遇到小伙伴"), chips.map { it.text.toString() })
        chips[0].performClick()
        chips[2].performClick()
        sheet.findViewById<View>(R.id.btn_walk_sheet_save).performClick()
        idle(400)

        val walk = PetProfileStore.getRecords(babyId).single { it.category == PetRecord.CAT_WALK }
        assertEquals(listOf("雨天", "遇到小伙伴"), walk.tags)
        // The minutes are read back from the saved record, so the check does not depend on how
        // long the test ran; 110 m shows as 0.11 km.
        assertEquals("本次 ${walk.metrics["duration"]!!.toInt()} 分钟 · 约 0.11 km", summary)
        // The 0.002 km tolerance allows about 2 m either way around 110 m.
        assertEquals(0.110f, walk.metrics["distance"]!!, 0.002f)
        val row = page.findViewById<LinearLayout>(R.id.ll_walk_history).getChildAt(0)
        // Saved tags show in the history row in chip order, joined by " · ".
        assertEquals("雨天 · 遇到小伙伴", row.findViewById<TextView>(R.id.tv_walk_tags).text.toString())
        // After saving, the start button is visible again.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.btn_walk_start).visibility)
    }

    @Test
    fun pauseEndedTwiceWithoutSavingCountsOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val page = openTrack()
        // Sleeps for real and also idles, so the wall clock and the scheduler clock both move by
        // the same amount.
        fun wait(millis: Long) { Thread.sleep(millis); idle(millis) }
        page.findViewById<View>(R.id.btn_walk_start).performClick()
        wait(2100)
        page.findViewById<View>(R.id.btn_walk_pause).performClick()
        wait(2000)
        // End while paused, close the tag sheet without saving, twice; then resume.
        repeat(2) {
            page.findViewById<View>(R.id.btn_walk_end).performClick()
            ShadowDialog.getLatestDialog().cancel()
        }
        page.findViewById<View>(R.id.btn_walk_pause).performClick()
        // 2.1 s of running shows as 00:02; the 2 s spent paused and the two cancelled ends add
        // nothing to it.
        assertEquals("00:02", page.findViewById<TextView>(R.id.tv_walk_timer).text.toString())
    }

    @Test
    fun historyRangeFiltersWalksBy7And30And90Days() {
        // One day in milliseconds.
        val day = 24 * 3600_000L
        listOf(3, 20, 60).forEach { ago ->
            PetProfileStore.addRecord(
                PetRecord("walk_$ago", babyId, "DIARY", "WALK", System.currentTimeMillis() - ago * day,
                    "出门 30 分钟", "日常出门", "NORMAL", emptyList(), emptyList(), "", mapOf("duration" to 30f), false)
            )
        }
        val page = openTrack()
        val history = page.findViewById<LinearLayout>(R.id.ll_walk_history)
        val range = page.findViewById<PetSegmentedView>(R.id.w_yy_tk_range)
        // The default range lists the 3- and 20-day walks but not the 60-day one. The first
        // segment keeps only the 3-day walk, and the third shows all three.
        assertEquals(2, history.childCount)
        range.getChildAt(0).performClick()
        assertEquals(1, history.childCount)
        range.getChildAt(2).performClick()
        assertEquals(3, history.childCount)
    }
}
