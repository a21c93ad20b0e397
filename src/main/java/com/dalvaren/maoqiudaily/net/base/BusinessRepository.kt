/*
 * Does the same wrapping as BaseRepository, but produces BusinessResult and lets the caller decide
 * what counts as success. safeBusinessCall runs the request on the IO dispatcher and applies
 * successCheck to the response. It maps exceptions to the same negative codes, with the same
 * values, that BaseRepository defines.
 */
package com.dalvaren.maoqiudaily.net.base

import com.dalvaren.maoqiudaily.net.api.ApiConfig
import com.dalvaren.maoqiudaily.net.api.ApiResponse
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * BusinessRepository：用于“自定义后端业务码 code”的统一处理
 * - 成功条件由 successCheck 决定（默认 ApiConfig.isSuccessV2Strict(code)）
 * - 错误码/消息从 ApiResponse 中提取并封装为 BusinessResult
 */
abstract class BusinessRepository {

    companion object {
        const val CODE_UNKNOWN = -1
        const val CODE_NET_IO = -2
        const val CODE_NET_TIMEOUT = -3
        const val CODE_NET_UNREACHABLE = -4
        const val CODE_PARSE_ERROR = -5
    }

    /**
     * The default predicate passes only the response code to ApiConfig.isSuccessV2Strict; callers
     * may pass a check on the whole response instead.
     */
    protected suspend fun <T> safeBusinessCall(
        successCheck: (ApiResponse<T>) -> Boolean = { ApiConfig.isSuccessV2Strict(it.code) },
        call: suspend () -> ApiResponse<T>
    ): BusinessResult<T> {
        return withContext(Dispatchers.IO) {
            try {
                val resp = call()
                if (successCheck(resp)) {
                    // If the check passes but data is null, the result is Failure(-5) with no
                    // errorCode.
                    resp.data?.let { BusinessResult.Success(it) }
                        ?: BusinessResult.Failure(CODE_PARSE_ERROR, "响应数据为空", null)
                } else {
                    // Only this branch carries the backend's errorCode; every failure built from
                    // an exception passes null.
                    BusinessResult.Failure(resp.code, resp.message.ifBlank { "业务错误" }, resp.errorCode)
                }
            } catch (e: HttpException) {
                // Falls back to the HTTP status message if reading the error body throws.
                val msg = try { e.response()?.errorBody()?.string() ?: e.message() } catch (_: Throwable) { e.message() }
                BusinessResult.Failure(e.code(), msg ?: "HTTP 错误", null)
            } catch (e: SocketTimeoutException) {
                // Timeout and unknown-host are IOException subclasses, so their branches must
                // precede the generic IOException one.
                BusinessResult.Failure(CODE_NET_TIMEOUT, "网络连接超时", null)
            } catch (e: UnknownHostException) {
                BusinessResult.Failure(CODE_NET_UNREACHABLE, "无法解析服务器地址", null)
            } catch (e: IOException) {
                BusinessResult.Failure(CODE_NET_IO, "网络异常：${e.message ?: "未知"}", null)
            } catch (e: JsonSyntaxException) {
                BusinessResult.Failure(CODE_PARSE_ERROR, "数据解析失败", null)
            } catch (e: Throwable) {
                BusinessResult.Failure(CODE_UNKNOWN, e.message ?: "未知异常", null)
            }
        }
    }
}
