package com.dalvaren.maoqiudaily.util

/**
 * 隐私政策同意标志位,存于 [MMKVStore]。
 */
object PrivacyPrefs {
    private const val KEY_AGREED = "privacy_agreed"

    /**
     * A missing key reads as false, so the privacy guide shows until the user agrees.
     */
    fun isAgreed(): Boolean = MMKVStore.getBoolean(KEY_AGREED, false)

    fun markAgreed() {
        MMKVStore.putBoolean(KEY_AGREED, true)
    }
}
