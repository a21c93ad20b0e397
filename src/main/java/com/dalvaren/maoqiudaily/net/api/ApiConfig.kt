/*
 * Network constants: base URLs, header names and values, success codes, and timeouts in seconds.
 * Every base URL starts from BASE_URL, and currentBaseUrl ignores its flag, so debug and release
 * share one host.
 */
package com.dalvaren.maoqiudaily.net.api

object ApiConfig {
    const val BASE_URL = "https://app.backend.example/api/"

    const val RELEASE_BASE_URL = BASE_URL
    const val DEBUG_BASE_URL = BASE_URL
    /**
     * Derived roots end in a slash, which Retrofit needs for relative endpoint paths.
     */
    const val PET_BASE_URL = "${BASE_URL}child/v1/"
    const val BUSINESS_BASE_URL = "${BASE_URL}petmemo/v1/"

    const val HEADER_AUTHORIZATION = "Authorization"
    const val BEARER_PREFIX = "Bearer "
    const val HEADER_OS_TYPE = "X-OS"
    const val OS_TYPE_ANDROID = "android"
    const val HEADER_USER_AGENT = "User-Agent"
    const val USER_AGENT_DEFAULT = "PetMemo/1.0 (com.dalvaren.maoqiudaily; Android)"

    const val CODE_SUCCESS = 0
    const val CODE_SUCCESS_V2 = 1
    const val CODE_HTTP_OK = 200

    /**
     * Accepts 0, 1 or 200, and a null code fails every comparison.
     */
    fun isSuccessV2(code: Int?): Boolean = code == CODE_SUCCESS || code == CODE_SUCCESS_V2 || code == CODE_HTTP_OK
    /**
     * Only 1 passes, so 0 or 200 pass isSuccessV2 but fail here.
     */
    fun isSuccessV2Strict(code: Int?): Boolean = code == CODE_SUCCESS_V2

    const val CONNECT_TIMEOUT_SECONDS = 10L
    const val READ_TIMEOUT_SECONDS = 15L
    const val WRITE_TIMEOUT_SECONDS = 15L
    const val CALL_TIMEOUT_SECONDS = 30L

    /** 当前业务域名固定，isDebug 参数不参与判断。 */
    fun currentBaseUrl(isDebug: Boolean): String = BASE_URL

    /**
     * Header 值清洗：把控制字符、换行符及非 ASCII 字符替换为下划线。
     */
    fun sanitizeHeaderValue(value: String): String =
        value.map { ch -> if (ch in ' '..'~') ch else '_' }.joinToString("")
}
