/*
 * Runs write blocks either after a delay on the main looper or right away on the caller's thread,
 * and records the result in one shared state. Both paths set SYNCING first, then SYNCED on success
 * or ERROR when runCatching captures an exception. Overlapping calls overwrite the same field, so
 * the last one to finish wins.
 */
package com.dalvaren.maoqiudaily.util

import android.os.Handler
import android.os.Looper

/**
 * 本地持久化入口 + 轻量同步状态。
 */
object PetGateway {

    private val main = Handler(Looper.getMainLooper())

    enum class SyncState { IDLE, SYNCING, SYNCED, ERROR }

    @Volatile
    private var lastState: SyncState = SyncState.IDLE

    fun getLastState(): SyncState = lastState

    /** 延迟 delayMs 后在主线程执行写入，并更新同步状态。 */
    fun persist(delayMs: Long = 320L, block: () -> Unit, onComplete: (() -> Unit)? = null) {
        lastState = SyncState.SYNCING
        main.postDelayed({
            val ok = runCatching { block() }
            if (ok.isSuccess) {
                lastState = SyncState.SYNCED
                // onComplete runs only after a successful block, on the main thread; a failing
                // block sets ERROR and skips the callback.
                onComplete?.invoke()
            }
            if (ok.isFailure) {
                lastState = SyncState.ERROR
            }
        }, delayMs)
    }

    /** 立即执行写入。 */
    fun persistNow(block: () -> Unit) {
        lastState = SyncState.SYNCING
        val ok = runCatching { block() }
        if (ok.isSuccess) {
            lastState = SyncState.SYNCED
        }
        if (ok.isFailure) {
            lastState = SyncState.ERROR
        }
    }
}
