/*
 * Tests the Mine tab by launching MainActivity, tapping its tab and working on the fragment view
 * found under the tag tag_mine. The sync tests log in with a token the backend issues, then wait
 * on the backend's recorded pushes or on a toast, because syncing finishes asynchronously. The
 * other tests follow row taps out to GlobalSearchActivity, WebViewActivity and a mail intent, and
 * check the name, role and demo-data stores afterwards.
 */
package com.dalvaren.maoqiudaily.profile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.FamilyRole
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.ui.spine.GlobalSearchActivity
import com.dalvaren.maoqiudaily.ui.webview.WebViewActivity
import com.dalvaren.maoqiudaily.util.PetMemoStore
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.PetSpineStore
import com.dalvaren.maoqiudaily.util.PetSyncManager
import com.dalvaren.maoqiudaily.util.UserPrefs
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Mine tab (ProfileFragment in MainActivity): sync, pet name, role, search, agreements, email, demo data. */
class MineTest : AppTestBase() {

    private lateinit var main: MainActivity

    private fun openMine(): View {
        main = launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.tab_mine).performClick()
        idle()
        // Tapping the tab adds the fragment under this tag, and idle lets that transaction run
        // first.
        return main.supportFragmentManager.findFragmentByTag("tag_mine")!!.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun logIn() {
        val phone = "13812345678"
        // The token comes from backend.signIn, so the backend accepts the sync calls.
        UserPrefs.saveLogin(backend.signIn(phone), "bearer", null)
    }

    @Test
    fun syncNowPushesLocalDataAndShowsCloudCount() {
        logIn()
        val mine = openMine()
        val localRecords = PetProfileStore.getRecords().size
        // There must be local records, or the count comparison below would prove nothing.
        assertTrue(localRecords > 0)

        mine.findViewById<View>(R.id.btn_sync_now).performClick()
        // Waits for both the push and the label leaving zero, since neither one alone shows that
        // the sync has finished.
        waitUntil { backend.pushes.isNotEmpty() && text(mine, R.id.tv_sync_cloud) != main.getString(R.string.sync_cloud_count, 0) }

        val push = backend.pushes.single()
        // The push carries every local record, and every profile as babies.
        assertEquals(localRecords, push.getAsJsonArray("records").size())
        assertEquals(PetProfileStore.getProfiles().size, push.getAsJsonArray("babies").size())
        assertEquals(main.getString(R.string.sync_cloud_count, PetSyncManager.localCount()), text(mine, R.id.tv_sync_cloud))
        // After a successful push nothing is left pending.
        assertEquals(0, PetSyncManager.pendingChanges())
    }

    @Test
    fun syncWithServerDownShowsDegradedAndKeepsLocalData() {
        logIn()
        val mine = openMine()
        val before = PetSyncManager.localCount()
        backend.stop()

        mine.findViewById<View>(R.id.btn_sync_now).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.sync_degraded) }

        // A failed sync keeps the local data, leaves the cloud count at 0 and re-enables the
        // button.
        assertEquals(before, PetSyncManager.localCount())
        assertEquals(main.getString(R.string.sync_cloud_count, 0), text(mine, R.id.tv_sync_cloud))
        assertTrue(mine.findViewById<View>(R.id.btn_sync_now).isEnabled)
    }

    @Test
    fun renamePetSavesTrimmedNameAndRejectsBlank() {
        val mine = openMine()
        val input = mine.findViewById<EditText>(R.id.et_pet_name)

        input.setText("  豆包 ")
        mine.findViewById<View>(R.id.btn_save_pet_name).performClick()
        // Surrounding spaces are trimmed before saving, and the field then shows the trimmed name.
        assertEquals("豆包", PetMemoStore.getPetName())
        assertEquals("豆包", input.text.toString())

        input.setText("   ")
        mine.findViewById<View>(R.id.btn_save_pet_name).performClick()
        // A blank name is refused with a toast, and the saved name is unchanged.
        assertEquals(main.getString(R.string.profile_pet_name_empty), ShadowToast.getTextOfLatestToast())
        assertEquals("豆包", PetMemoStore.getPetName())
    }

    @Test
    fun roleCardMakesThatRoleActive() {
        val mine = openMine()

        mine.findViewById<View>(R.id.card_role_walker).performClick()

        assertEquals(FamilyRole.WALKER, PetSpineStore.activeRole())
        assertEquals(
            main.getString(R.string.yy_role_active_fmt, main.getString(R.string.yy_role_walker)),
            text(mine, R.id.tv_role_active),
        )
        // Exactly one member holds the walker role after the tap.
        assertEquals(1, PetSpineStore.readMembers().count { it.role == FamilyRole.WALKER.name })
    }

    @Test
    fun searchEntryFindsStarterRecord() {
        val mine = openMine()
        mine.findViewById<View>(R.id.ll_search_entry).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(GlobalSearchActivity::class.java.name, started.component?.className)

        // Robolectric records started intents instead of starting them, so the intent is launched
        // here by hand.
        val search = launch(GlobalSearchActivity::class.java, started).get()
        val box = search.findViewById<TextInputEditText>(R.id.et_search)
        box.setText("梳毛")
        // The IME search action runs the query; no button is pressed.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()

        val rows = search.findViewById<RecyclerView>(R.id.rv_results)
        assertTrue(rows.adapter!!.itemCount > 0)
        val first = rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(android.R.id.text1)
        // The first result row contains the searched word, which the starter data provides.
        assertTrue(first.text.contains("梳毛"))
    }

    @Test
    fun agreementRowsOpenWebViewWithUrlAndTitle() {
        val mine = openMine()
        for ((row, title) in listOf(R.id.ll_user_agreement_row to R.string.user_agreement_title,
            R.id.ll_privacy_row to R.string.privacy_policy_title)) {
            mine.findViewById<View>(row).performClick()
            val started = shadowOf(main).nextStartedActivity
            val page = launch(WebViewActivity::class.java, started).get()

            assertEquals(main.getString(title), text(page.window.decorView, R.id.tv_title))
            val url = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
            // Each row loads an https page ending in /privacy or /user and shows that row's title.
            assertTrue(url, url.startsWith("https://") && url.endsWith(if (row == R.id.ll_privacy_row) "/privacy" else "/user"))
        }
    }

    @Test
    fun emailRowSendsMailtoOrSaysNoMailApp() {
        val mine = openMine()
        mine.findViewById<View>(R.id.ll_about_email_row).performClick()
        // No app resolves the mail intent yet, so a toast is shown instead of starting an
        // activity.
        assertEquals(main.getString(R.string.about_email_unavailable), ShadowToast.getTextOfLatestToast())

        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@developer.example"))
        // Registering a resolver for the same mailto intent lets the second tap start it.
        shadowOf(main.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Compose" }
        })
        mine.findViewById<View>(R.id.ll_about_email_row).performClick()

        val sent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto:contact@developer.example", sent.dataString)
    }

    @Test
    fun clearDemoDataAfterConfirmRemovesStarterData() {
        val mine = openMine()
        val petId = PetProfileStore.getCurrentProfile()!!.id
        assertTrue(PetProfileStore.getRecords(petId).any { it.id.startsWith("starter_") })

        mine.findViewById<View>(R.id.ll_starter_clear_row).performClick()
        // Clearing runs only from the confirm dialog's OK button.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_ok).performClick()
        idle()

        assertTrue(PetProfileStore.getRecords(petId).none { it.id.startsWith("starter_") })
        // Both the starter records and the starter photos are removed.
        assertTrue(PetProfileStore.getPhotos(petId).none { it.id.startsWith("starter_") })
        assertEquals(main.getString(R.string.yy_starter_clear_done), ShadowToast.getTextOfLatestToast())
    }
}
