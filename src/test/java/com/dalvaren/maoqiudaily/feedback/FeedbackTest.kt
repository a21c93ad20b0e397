/*
 * Tests feedback both through the UI and through FeedbackRepository directly, against the backend
 * that AppTestBase exposes. openSheet goes from the Mine tab's feedback row to the FeedbackDialog
 * found by its tag. submit fills content and contact, taps submit and returns the content field so
 * its error can be read. UI tests wait with waitUntil on a toast, a re-enabled button or a stored
 * entry before they assert.
 */
package com.dalvaren.maoqiudaily.feedback

import android.view.View
import android.widget.EditText
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.FeedbackRepository
import com.dalvaren.maoqiudaily.net.api.FeedbackRequest
import com.dalvaren.maoqiudaily.net.base.BusinessResult
import com.dalvaren.maoqiudaily.ui.feedback.FeedbackDialog
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Feedback sheet from the Mine tab, its checks, and FeedbackRepository's channels. */
class FeedbackTest : AppTestBase() {

    private lateinit var main: MainActivity

    /** Opens the sheet through the Mine tab's feedback row and returns it. */
    private fun openSheet(): FeedbackDialog {
        main = launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        idle()
        main.supportFragmentManager.findFragmentByTag("tag_mine")!!.requireView()
            .findViewById<View>(R.id.ll_feedback_row).performClick()
        idle()
        return main.supportFragmentManager.findFragmentByTag("FeedbackDialog") as FeedbackDialog
    }

    private fun FeedbackDialog.submit(content: String, contact: String = ""): EditText {
        val input = requireView().findViewById<EditText>(R.id.et_feedback_content)
        input.setText(content)
        requireView().findViewById<EditText>(R.id.et_feedback_contact).setText(contact)
        requireView().findViewById<View>(R.id.btn_submit_feedback).performClick()
        return input
    }

    /**
     * Builds a request with the app's own package name unless another is given; in these tests
     * only id, content and package vary.
     */
    private fun request(id: String, content: String, packageName: String = "com.dalvaren.maoqiudaily") =
        FeedbackRequest(id, content, null, "毛球日常记", packageName, 100)

    @Test
    fun feedbackFromMineIsStoredByServer() {
        val sheet = openSheet()

        sheet.submit("  遛狗记录能导出吗？ ", "wx: maoqiu")
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.feedback_success) }

        val stored = backend.feedback.single()
        // Content is stored trimmed, while the contact is stored as typed.
        assertEquals("遛狗记录能导出吗？", stored["content"].asString)
        assertEquals("wx: maoqiu", stored["contact"].asString)
        // After success the sheet is either being removed or already gone.
        assertTrue(sheet.isRemoving || !sheet.isAdded)
    }

    @Test
    fun emptyAndOverLongFeedbackAreRejected() {
        val sheet = openSheet()

        val input = sheet.submit("   ")
        assertEquals(main.getString(R.string.feedback_empty_error), input.error?.toString())

        sheet.submit("汪".repeat(2001))
        // 2001 characters are refused and 2000 accepted, so the limit sits at exactly 2000.
        assertEquals(main.getString(R.string.feedback_too_long_error), input.error?.toString())

        // Clearing the error first means assertNull shows that the 2000-character submit set none,
        // not that an earlier error lingered.
        input.error = null
        sheet.submit("汪".repeat(2000))
        assertNull(input.error)
        waitUntil { backend.feedback.isNotEmpty() }
        // All 2000 characters reach the server.
        assertEquals(2000, backend.feedback.single()["content"].asString.length)
    }

    @Test
    fun serverDownShowsTheNetworkErrorAndKeepsSheetOpen() {
        val sheet = openSheet()
        // Stopped before submitting, so the request cannot reach the server.
        backend.stop()

        sheet.submit("打不开地图")
        val button = sheet.requireView().findViewById<View>(R.id.btn_submit_feedback)
        // The button is enabled again once the failed request ends; the sheet stays open.
        waitUntil { button.isEnabled }

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络异常"))
        assertTrue(sheet.isAdded)
    }

    @Test
    fun validationFailureSwitchesToGenericChannelForGood() = runBlocking {
        val repo = FeedbackRepository()

        val first = repo.submit(request("r1", "第一条", packageName = "com.other.app"))
        // The second request uses the app's own package, yet it too lands among submissions.
        val second = repo.submit(request("r2", "第二条"))

        assertTrue(first is BusinessResult.Success && second is BusinessResult.Success)
        assertEquals(listOf("第一条", "第二条"), backend.submissions.map { it["content"].asString })
        // Neither request reaches the feedback list, so the second stayed on the channel the first
        // one moved to.
        assertTrue(backend.feedback.isEmpty())
    }
}
