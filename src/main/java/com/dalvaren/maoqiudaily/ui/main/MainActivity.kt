/*
 * Hosts five bottom-navigation tabs, each backed by a fragment that is created on first selection
 * and afterwards only hidden or shown, so its state survives tab changes. onCreate binds every nav
 * view from TABS and wires clicks to switchTab, which looks up fragments by tag, hides all others,
 * adds or shows the target and then updates the selected nav view. currentTabId is the one piece
 * of shared state: it is written by switchTab, saved in onSaveInstanceState and read back on
 * recreation. Only a fresh start selects Today and offers the pet profile intake dialog.
 */
package com.dalvaren.maoqiudaily.ui.main

import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.ui.daily.CheckinFragment
import com.dalvaren.maoqiudaily.ui.daily.DiaryFragment
import com.dalvaren.maoqiudaily.ui.daily.TodayFragment
import com.dalvaren.maoqiudaily.ui.daily.TrackFragment
import com.dalvaren.maoqiudaily.ui.profile.PetProfileIntakeDialog
import com.dalvaren.maoqiudaily.ui.profile.ProfileFragment
import com.dalvaren.maoqiudaily.ui.widget.BottomNavTabView
import com.dalvaren.maoqiudaily.util.SystemBars

class MainActivity : AppCompatActivity() {

    /**
     * One entry per tab; id is both the nav view's id and the lookup key used by switchTab,
     * createFragment and tagFor.
     */
    private data class Tab(
        val id: Int,
        val tag: String,
        @DrawableRes val iconRes: Int,
        @StringRes val labelRes: Int,
        val factory: () -> Fragment
    )

    private var currentTabId: Int = R.id.tab_today

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SystemBars exposes its helpers as member extensions, so they are called within its scope.
        with(SystemBars) {
            this@MainActivity.enableEdgeToEdge()
        }
        setContentView(R.layout.activity_main)

        with(SystemBars) {
            findViewById<View>(R.id.fragment_container).applySystemBarInsets(top = true, horizontal = true)
            findViewById<View>(R.id.bottom_nav_bar).applySystemBarInsets(bottom = true, horizontal = true)
        }

        TABS.forEach { tab ->
            val view = findViewById<BottomNavTabView>(tab.id)
            view.bind(tab.iconRes, getString(tab.labelRes))
            view.setOnClickListener { switchTab(tab.id) }
        }

        if (savedInstanceState == null) {
            switchTab(R.id.tab_today)
            // Posting defers the dialog to a later main-thread message, so it runs after onCreate
            // and the Today transaction are queued.
            window.decorView.post {
                PetProfileIntakeDialog.showIfNeeded(supportFragmentManager)
            }
        } else {
            // The FragmentManager restores the added fragments and their hidden state itself, so
            // only the tracked id and nav highlight are restored here, without a new transaction.
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_today)
            updateNavSelection(currentTabId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    /**
     * Public route into the same switching logic; an unknown id is ignored.
     */
    fun selectTab(tabId: Int) {
        switchTab(tabId)
    }

    private fun switchTab(tabId: Int) {
        val targetTag = tagFor(tabId) ?: return
        val existing = supportFragmentManager.findFragmentByTag(targetTag)
        // Skips work only when the target is already current and visible; otherwise the
        // transaction still runs and re-hides everything else.
        if (existing != null && existing.isVisible && currentTabId == tabId) {
            return
        }

        val transaction = supportFragmentManager.beginTransaction()
        // Every tagged fragment except the target is hidden, not only the previous tab, so at most
        // one stays visible.
        for (tag in ALL_TAGS) {
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment != null && fragment !== existing) {
                transaction.hide(fragment)
            }
        }

        if (existing == null) {
            transaction.add(R.id.fragment_container, createFragment(tabId), targetTag)
        } else {
            transaction.show(existing)
        }
        // commit() is asynchronous, so currentTabId and the highlight change before the fragment
        // is actually shown.
        transaction.commit()

        currentTabId = tabId
        updateNavSelection(tabId)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        TABS.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).isSelected = tab.id == selectedTabId
        }
    }

    private fun createFragment(tabId: Int): Fragment {
        // Throws IllegalStateException for an unknown id; switchTab cannot reach this because
        // tagFor already returned null for such ids.
        return TABS.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = TABS.firstOrNull { it.id == tabId }?.tag

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"

        private val TABS: List<Tab> = listOf(
            Tab(R.id.tab_today, "tag_today", R.drawable.ic_tab_today, R.string.tab_today) { TodayFragment() },
            Tab(R.id.tab_checkin, "tag_checkin", R.drawable.ic_tab_checkin, R.string.tab_checkin) { CheckinFragment() },
            Tab(R.id.tab_track, "tag_track", R.drawable.ic_tab_timeline, R.string.tab_track) { TrackFragment() },
            Tab(R.id.tab_diary, "tag_diary", R.drawable.ic_tab_diary, R.string.tab_diary) { DiaryFragment() },
            Tab(R.id.tab_mine, "tag_mine", R.drawable.ic_tab_mine, R.string.tab_mine) { ProfileFragment() }
        )

        private val ALL_TAGS: List<String> = TABS.map { it.tag }
    }
}
