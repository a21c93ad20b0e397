/*
 * Persists the logged-in user's session, meaning the access token, token type and basic profile
 * fields, in MMKVStore under fixed keys. saveLogin writes these keys, the getters read them back,
 * and clear removes all six. maskPhone is a standalone helper that prepares a phone number for
 * display.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.net.api.UserInfo

/** 用户会话本地持久化。 */
object UserPrefs {

    private const val KEY_ACCESS_TOKEN = "user_access_token"
    private const val KEY_TOKEN_TYPE = "user_token_type"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_PHONE = "user_phone"
    private const val KEY_NICKNAME = "user_nickname"
    private const val KEY_AVATAR = "user_avatar"

    /**
     * Login state is inferred from the token alone, so profile fields may be present or missing
     * either way.
     */
    val isLoggedIn: Boolean
        get() = !accessToken.isNullOrEmpty()

    /**
     * An empty stored token is turned into null, so callers only need to check for null.
     */
    val accessToken: String?
        get() = MMKVStore.getString(KEY_ACCESS_TOKEN).ifEmpty { null }

    /**
     * Both reading and saving fall back to "bearer", so a missing type never produces an empty
     * string.
     */
    val tokenType: String
        get() = MMKVStore.getString(KEY_TOKEN_TYPE).ifEmpty { "bearer" }

    val userId: String?
        get() = MMKVStore.getString(KEY_USER_ID)

    val userPhone: String?
        get() = MMKVStore.getString(KEY_USER_PHONE)

    val nickname: String?
        get() = MMKVStore.getString(KEY_NICKNAME)

    val avatar: String?
        get() = MMKVStore.getString(KEY_AVATAR)

    fun saveLogin(accessToken: String, tokenType: String?, user: UserInfo?) {
        MMKVStore.putString(KEY_ACCESS_TOKEN, accessToken)
        MMKVStore.putString(KEY_TOKEN_TYPE, tokenType ?: "bearer")
        // A null user writes only the token keys and leaves any previously saved profile fields
        // untouched.
        user?.let {
            // Prefers the string id and falls back to the numeric userId, or to an empty string if
            // neither is present.
            val id = it.id ?: it.userId?.toString().orEmpty()
            MMKVStore.putString(KEY_USER_ID, id)
            MMKVStore.putString(KEY_USER_PHONE, it.phone.orEmpty())
            MMKVStore.putString(KEY_NICKNAME, it.nickname.orEmpty())
            MMKVStore.putString(KEY_AVATAR, it.avatar.orEmpty())
        }
    }

    fun clear() {
        MMKVStore.remove(KEY_ACCESS_TOKEN)
        MMKVStore.remove(KEY_TOKEN_TYPE)
        MMKVStore.remove(KEY_USER_ID)
        MMKVStore.remove(KEY_USER_PHONE)
        MMKVStore.remove(KEY_NICKNAME)
        MMKVStore.remove(KEY_AVATAR)
    }

    /** 11 位纯数字手机号脱敏为：前 3 位 + **** + 后 4 位。 */
    fun maskPhone(raw: String?): String {
        if (raw.isNullOrEmpty()) return "未绑定"
        // Only an 11-digit, digits-only value is masked. For example, "13812345678" becomes
        // "138****5678", while "+8613812345678" is returned unchanged.
        if (raw.length != 11 || !raw.all { it.isDigit() }) return raw
        return "${raw.substring(0, 3)}****${raw.substring(7)}"
    }
}
