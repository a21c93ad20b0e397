/*
 * Each function forwards one call to MMKV's default instance through the kv getter. Strings are
 * the only type read without a caller-supplied default.
 */
package com.dalvaren.maoqiudaily.util

import com.tencent.mmkv.MMKV

/**
 * 全局 KV 存储：MMKV 默认实例的薄封装（MMKV 已在 App.onCreate 中初始化）。
 * 每次读写都重新取 MMKV.defaultMMKV()，不缓存实例。
 */
object MMKVStore {

    private val kv: MMKV
        get() = MMKV.defaultMMKV()

    /** 缺失的 key 读作 ""。 */
    fun getString(key: String): String = kv.decodeString(key, "") ?: ""

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    /**
     * The default is returned when the key is absent.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = kv.decodeBool(key, default)

    fun putBoolean(key: String, value: Boolean) {
        kv.encode(key, value)
    }

    fun getInt(key: String, default: Int): Int = kv.decodeInt(key, default)

    fun remove(key: String) {
        kv.removeValueForKey(key)
    }
}
