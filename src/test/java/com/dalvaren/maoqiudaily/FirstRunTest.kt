/*
 * Drives the first-start flow under Robolectric: the privacy dialog shown by SplashActivity, the
 * onboarding pages, the timed move into MainActivity, and the sample data present at startup. The
 * tests expect first-start state, with privacy not yet agreed. They advance the main looper with
 * idle so that posted and delayed work runs. Started activities are read from the shadow's
 * recorded intents; only OnboardingActivity, in one test, is launched directly.
 */
package com.dalvaren.maoqiudaily

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.ui.onboarding.OnboardingActivity
import com.dalvaren.maoqiudaily.ui.onboarding.OnboardingPrefs
import com.dalvaren.maoqiudaily.ui.splash.SplashActivity
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.PrivacyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** First start: privacy gate, onboarding, the countdown into MainActivity, the seeded sample pet. */
class FirstRunTest : AppTestBase() {

    /**
     * The tests assume the splash's privacy dialog is the most recent dialog shown.
     */
    private fun privacyDialog() = ShadowDialog.getLatestDialog()

    @Test
    fun disagreeingWithPrivacyQuits() {
        val splash = launch(SplashActivity::class.java).get()
        privacyDialog().findViewById<Button>(R.id.btn_disagree).performClick()
        // Five seconds of looper time covers any delayed step. The asserts then check that the
        // splash finished and started nothing in that window.
        idle(5000)

        assertTrue(splash.isFinishing)
        assertFalse(PrivacyPrefs.isAgreed())
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun agreeingAfterTickingOpensOnboarding() {
        val splash = launch(SplashActivity::class.java).get()
        val dialog = privacyDialog()
        val agree = dialog.findViewById<Button>(R.id.btn_agree)
        // The agree button starts disabled, and ticking the checkbox is what enables it.
        assertFalse(agree.isEnabled)
        dialog.findViewById<CheckBox>(R.id.cb_agree).performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        idle()

        assertTrue(PrivacyPrefs.isAgreed())
        assertFalse(dialog.isShowing)
        // Onboarding is started for a result, so it appears in the for-result list.
        val next = shadowOf(splash).nextStartedActivityForResult.intent
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun onboardingNextThroughThreePagesCompletes() {
        val onboarding = launch(OnboardingActivity::class.java).get()
        val next = onboarding.findViewById<View>(R.id.btn_onboarding_next)
        // Two clicks move from page one to page three and leave the activity open. The third click
        // finishes it with RESULT_OK.
        repeat(2) { next.performClick(); idle() }
        assertFalse(onboarding.isFinishing)
        next.performClick()

        assertTrue(onboarding.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).resultCode)
        assertTrue(OnboardingPrefs.isCompleted())
    }

    @Test
    fun onboardingDoneCountsDownIntoMain() {
        val splash = launch(SplashActivity::class.java).get()
        privacyDialog().findViewById<CheckBox>(R.id.cb_agree).performClick()
        privacyDialog().findViewById<Button>(R.id.btn_agree).performClick()
        idle()
        val forResult = shadowOf(splash).nextStartedActivityForResult
        // Reading this drains the same start from the plain list, so the later nextStartedActivity
        // checks see only starts made after the result.
        shadowOf(splash).nextStartedActivity // the same start, in the plain list
        // Delivers RESULT_OK to the splash as onboarding's result, which starts the countdown.
        shadowOf(splash).receiveResult(forResult.intent, Activity.RESULT_OK, null)

        // Nothing has started at 2s, and MainActivity has started after a further 1.5s (3.5s in
        // total). So the countdown must end between those two times.
        idle(2000)
        assertNull(shadowOf(splash).nextStartedActivity)
        idle(1500)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun samplePetIsSeededWithStarterData() {
        // No activity is launched in this test, so the sample pet and its data must already exist
        // once the app is created.
        val pet = PetProfileStore.getCurrentProfile()!!
        assertTrue(pet.weightKg > 0f)
        assertEquals(18, PetProfileStore.getRecords(pet.id).size)
        assertEquals(4, PetProfileStore.getSchedules(pet.id).size)
        assertEquals(15, PetProfileStore.getHabits(pet.id).size)
        assertEquals(3, PetProfileStore.getMilestones(pet.id).size)
        // Each photo url ends in a resource id. The id is turned back into its resource entry name
        // to check which drawables were seeded.
        val photoNames = PetProfileStore.getPhotos(pet.id).map {
            app.resources.getResourceEntryName(Uri.parse(it.url).lastPathSegment!!.toInt())
        }
        // The expected names are built from 1 to 4, so both the names and their order must match.
        assertEquals((1..4).map { "img_photo_dog_yiyue_0$it" }, photoNames)
    }
}
