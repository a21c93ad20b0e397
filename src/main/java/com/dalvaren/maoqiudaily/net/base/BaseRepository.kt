/*
 * Wraps suspend backend calls so that subclasses get a NetworkResult instead of exceptions or raw
 * responses. A subclass passes its request lambda to safeApiCall. safeApiCall runs it on the IO
 * dispatcher, checks the response code against ApiConfig.CODE_SUCCESS, and maps each exception
 * type to one of the negative local codes or to the HTTP status.
 */
package com.dalvaren.maoqiudaily.net.base

import com.dalvaren.maoqiudaily.net.api.ApiConfig
import com.dalvaren.maoqiudaily.net.api.ApiException
import com.dalvaren.maoqiudaily.net.api.ApiResponse
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Repository 基类：提供 `safeApiCall`，统一处理异常与错误码。
 * 后端接口调用在 IO 调度器中执行。
 */
abstract class BaseRepository {

    /**
     * Negative codes mark client-side failures, keeping them apart from HTTP statuses and backend
     * codes.
     */
    companion object {
        const val CODE_UNKNOWN = -1    // 未知错误
        const val CODE_NET_IO = -2      // IO/网络异常
        const val CODE_NET_TIMEOUT = -3 // 超时
        const val CODE_NET_UNREACHABLE = -4 // 不可达
        const val CODE_PARSE_ERROR = -5 // 解析异常
    }

    /**
     * 安全调用封装：
     * - 将调用中的异常统一捕获并转换为 NetworkResult.Failure
     * - 将后端返回的业务错误码（code != 0）转换为 NetworkResult.Failure(code, message)
     * - 正常返回数据为 NetworkResult.Success(data)
     */
    protected suspend fun <T> safeApiCall(call: suspend () -> ApiResponse<T>): NetworkResult<T> {
        // Switching to IO here lets callers invoke this from any dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val resp = call()
                if (resp.code == ApiConfig.CODE_SUCCESS) {
                    // A success code with null data still fails: success code plus null data gives
                    // Failure(-5, "响应数据为空").
                    resp.data?.let { NetworkResult.Success(it) }
                        ?: NetworkResult.Failure(CODE_PARSE_ERROR, "响应数据为空")
                } else {
                    NetworkResult.Failure(resp.code, resp.message.ifBlank { "业务错误" })
                }
            } catch (e: ApiException) {
                // An ApiException without an error code is reported as -1.
                NetworkResult.Failure(e.errorCode ?: CODE_UNKNOWN, e.errorMessage)
            } catch (e: HttpException) {
                val message = try {
                    // Reading the error body may itself throw, so that case falls back to the
                    // status message.
                    e.response()?.errorBody()?.string() ?: e.message()
                } catch (_: Throwable) {
                    e.message()
                }
                NetworkResult.Failure(e.code(), message ?: "HTTP 错误")
            } catch (e: SocketTimeoutException) {
                NetworkResult.Failure(CODE_NET_TIMEOUT, "网络连接超时")
            } catch (e: UnknownHostException) {
                NetworkResult.Failure(CODE_NET_UNREACHABLE, "无法解析服务器地址")
            } catch (e: IOException) {
                NetworkResult.Failure(CODE_NET_IO, "网络异常：${e.message ?: "未知"}")
            } catch (e: JsonSyntaxException) {
                NetworkResult.Failure(CODE_PARSE_ERROR, "数据解析失败")
            } catch (e: Throwable) {
                NetworkResult.Failure(CODE_UNKNOWN, e.message ?: "未知异常")
            }
        }
    }
}
