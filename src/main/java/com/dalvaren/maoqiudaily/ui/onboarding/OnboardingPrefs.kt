/*
 * Stores and reads one boolean completion flag through MMKVStore; isCompleted defaults to false,
 * so a missing key, including one removed by reset, reads as not completed.
 */
package com.dalvaren.maoqiudaily.ui.onboarding

import com.dalvaren.maoqiudaily.util.MMKVStore

/**
 * 引导页完成标志位,存于 [MMKVStore]。key 用 "feature_" 前缀做轻量分组。
 */
object OnboardingPrefs {
    private const val KEY_COMPLETED = "feature_onboarding_completed"

    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_COMPLETED, false)

    fun markCompleted() {
        MMKVStore.putBoolean(KEY_COMPLETED, true)
    }

    /**
     * 清除已完成标志位。
     */
    fun reset() {
        MMKVStore.remove(KEY_COMPLETED)
    }
}
