/*
 * Shows the sync status, the local and cloud item counts, and a sync-now button, inflated into
 * this layout. The caller drives it: setSyncing when a sync starts, setIdle when it ends, and
 * refresh to reread PetSyncManager and UserPrefs. The syncing flag ties these together: while it
 * is set, refresh updates the counts but leaves the in-progress status text alone. setIdle does
 * not rewrite the status, so a refresh must follow it to replace the syncing text.
 */
package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.util.PetSyncManager
import com.dalvaren.maoqiudaily.util.UserPrefs

/**
 * 云同步卡片（布局 view_pet_sync_card）：同步状态（上次同步时间 · 待同步条数）、本地与云端条数、
 * 「立即同步」按钮。数据取自 [PetSyncManager]。
 */
class PetSyncCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val status: TextView
    private val local: TextView
    private val cloud: TextView
    private val syncNow: TextView
    private var syncing = false

    init {
        orientation = VERTICAL
        // With attachToRoot true, the layout's children go straight into this LinearLayout, which
        // is why the findViewById calls below work on this view.
        LayoutInflater.from(context).inflate(R.layout.view_pet_sync_card, this, true)
        status = findViewById(R.id.tv_sync_status)
        local = findViewById(R.id.tv_sync_local)
        cloud = findViewById(R.id.tv_sync_cloud)
        syncNow = findViewById(R.id.btn_sync_now)
        // Only the button is set up here. The status and count texts keep the layout's content
        // until the first refresh.
        setIdle()
    }

    fun setOnSyncClick(onClick: () -> Unit) {
        // The click only calls the caller's lambda. Switching to the syncing state is left to the
        // caller through setSyncing.
        syncNow.setOnClickListener { onClick() }
    }

    /** 同步进行中：按钮不可点，状态显示「同步中」。 */
    fun setSyncing() {
        syncing = true
        syncNow.isEnabled = false
        syncNow.setText(R.string.sync_syncing)
        status.setText(R.string.sync_syncing)
    }

    /** 恢复可点；状态文字由 [refresh] 更新。 */
    fun setIdle() {
        syncing = false
        syncNow.isEnabled = true
        syncNow.setText(R.string.sync_now)
    }

    /** 重读 PetSyncManager 的条数与时间；未登录时状态提示先登录。同步中时状态仍显示「同步中」。 */
    fun refresh() {
        // The counts update even while syncing, so the numbers stay current during a sync.
        local.text = context.getString(R.string.sync_local_count, PetSyncManager.localCount())
        cloud.text = context.getString(R.string.sync_cloud_count, PetSyncManager.cloudCount())
        if (syncing) return
        if (!UserPrefs.isLoggedIn) {
            status.setText(R.string.sync_need_login)
            return
        }
        val lastAt = PetSyncManager.lastSyncAt()
        // 0 is what lastSyncAt returns when nothing is stored, so it selects the never-synced
        // text.
        val last = if (lastAt == 0L) {
            context.getString(R.string.sync_never)
        } else {
            context.getString(R.string.sync_last_at, DateFormat.format("yyyy-MM-dd HH:mm", lastAt).toString())
        }
        // Joins the last-sync text and the pending-count text with a middle dot. Example: the
        // never-synced text, then " · ", then the pending text formatted with 3.
        status.text = listOf(last, context.getString(R.string.sync_pending, PetSyncManager.pendingChanges()))
            .joinToString(" · ")
    }
}
