/*
 * Covers phone login through LoginActivity: checks made before anything is sent, a successful
 * login started from the Mine tab, a rejected code and an unreachable server. fill sets phone,
 * code and the privacy box in one call. error reads a TextInputLayout's error as text, or null
 * when there is none. Network outcomes are awaited with waitUntil on a toast, a re-enabled button
 * or the activity finishing, and login state is checked in UserPrefs.
 */
package com.dalvaren.maoqiudaily.login

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.ui.login.LoginActivity
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.util.UserPrefs
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Phone + code login from the Mine tab against the backend stand-in, and logout. */
class LoginTest : AppTestBase() {

    private fun LoginActivity.fill(phone: String, code: String, privacy: Boolean) {
        findViewById<EditText>(R.id.et_phone).setText(phone)
        findViewById<EditText>(R.id.et_code).setText(code)
        findViewById<CheckBox>(R.id.cb_privacy).isChecked = privacy
    }

    private fun error(activity: LoginActivity, id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun logInFromMineShowsMaskedPhoneThenLogOut() {
        val controller = launch(MainActivity::class.java)
        val main = controller.get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        idle()
        val mine = main.supportFragmentManager.findFragmentByTag("tag_mine")!!.requireView()
        val action = mine.findViewById<TextView>(R.id.btn_account_action)
        action.performClick()
        // MainActivity is paused while LoginActivity runs and resumed afterwards. Only after that
        // resume does the test expect the account row to show the new state.
        controller.pause()

        // Launches the very Intent the account button started, so LoginActivity gets whatever
        // MainActivity put in it.
        val login = launch(LoginActivity::class.java, shadowOf(main).nextStartedActivity).get()
        // A code can be requested with the code field empty and privacy unticked; the phone is all
        // the send step needs.
        login.fill("13812345678", "", false)
        login.findViewById<View>(R.id.btn_send_code).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == login.getString(R.string.login_code_sent) }
        login.fill("13812345678", "246810", true)
        login.findViewById<View>(R.id.btn_login).performClick()
        waitUntil { login.isFinishing }

        assertTrue(UserPrefs.isLoggedIn)
        assertEquals("13812345678", UserPrefs.userPhone)
        controller.resume()
        // The phone keeps its first 3 and last 4 digits: 13812345678 shows as 138****5678.
        assertEquals("138****5678", mine.findViewById<TextView>(R.id.tv_account_subtitle).text.toString())
        assertEquals(main.getString(R.string.profile_logout), action.text.toString())

        action.performClick()
        // Logout goes through a confirm dialog; the state changes only after its OK button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_ok).performClick()
        idle()
        assertFalse(UserPrefs.isLoggedIn)
        assertEquals(main.getString(R.string.profile_not_logged_in), mine.findViewById<TextView>(R.id.tv_account_subtitle).text.toString())
        assertEquals(main.getString(R.string.profile_login_now), action.text.toString())
    }

    @Test
    fun emptyFieldsAndUntickedPrivacySendNothing() {
        val login = launch(LoginActivity::class.java).get()
        val loginButton = login.findViewById<View>(R.id.btn_login)

        login.findViewById<View>(R.id.btn_send_code).performClick()
        // With no phone, the send-code tap sets the phone hint as the field's error and leaves the
        // button enabled.
        assertEquals(login.getString(R.string.login_phone_hint), error(login, R.id.til_phone))
        assertTrue(login.findViewById<View>(R.id.btn_send_code).isEnabled)

        login.fill("13812345678", "", true)
        loginButton.performClick()
        // A valid phone clears its error, and the missing code is reported next.
        assertNull(error(login, R.id.til_phone))
        assertEquals(login.getString(R.string.login_code_hint), error(login, R.id.til_code))

        login.fill("13812345678", "246810", false)
        loginButton.performClick()
        // Unticked privacy blocks login with a toast even when phone and code are both filled.
        assertEquals(login.getString(R.string.login_privacy_required), ShadowToast.getTextOfLatestToast())
        idle()
        assertTrue(loginButton.isEnabled)
        assertFalse(UserPrefs.isLoggedIn)
    }

    @Test
    fun rejectedCodeAndServerDownShowTheErrorAndStayLoggedOut() {
        val login = launch(LoginActivity::class.java).get()
        val loginButton = login.findViewById<View>(R.id.btn_login)

        login.fill("13812345678", "12ab", true)
        loginButton.performClick()
        waitUntil { loginButton.isEnabled }
        // The toast shows the server's own message for a rejected code.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())

        backend.stop()
        login.fill("13812345678", "246810", true)
        loginButton.performClick()
        waitUntil { loginButton.isEnabled }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络异常"))
        assertFalse(UserPrefs.isLoggedIn)
        // After both failures the activity stays open and no login is stored.
        assertFalse(login.isFinishing)
    }
}
