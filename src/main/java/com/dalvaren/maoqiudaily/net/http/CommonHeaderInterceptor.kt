/*
 * Rewrites each outgoing request so that it carries a client identifier and an OS header, then
 * passes it down the chain. A bearer token is added as well whenever one is stored, and the stored
 * token is read again on every request.
 */
package com.dalvaren.maoqiudaily.net.http

import com.dalvaren.maoqiudaily.net.api.ApiConfig
import com.dalvaren.maoqiudaily.util.UserPrefs
import okhttp3.Interceptor
import okhttp3.Response

/**
 * ==========================================
 * 通用请求头拦截器
 * ==========================================
 *
 * 作用：统一为所有请求添加通用 Header，包括：
 * User-Agent：客户端标识
 * X-OS：系统类型标识（android）
 * Authorization：Bearer Token（登录后自动添加）
 *
 */
class CommonHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // header() replaces any value already set under the same name instead of adding a second
        // header, and each value is passed through the sanitizer first.
        val request = original.newBuilder()
            .header("User-Agent", ApiConfig.sanitizeHeaderValue("PetMemo/1.0 (com.dalvaren.maoqiudaily; Android)"))
            .header("X-OS", ApiConfig.sanitizeHeaderValue("android"))
            .apply {
                // 如果已登录，自动添加 Authorization token
                val token = UserPrefs.accessToken
                // Both null and empty tokens skip the header, so a logged-out request goes out
                // with no Authorization at all.
                if (!token.isNullOrEmpty()) {
                    header("Authorization", ApiConfig.sanitizeHeaderValue("Bearer $token"))
                }
            }
            .build()
        return chain.proceed(request)
    }
}
