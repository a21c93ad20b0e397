/*
 * Models the outcome of a network request as either Success, which holds data, or Failure, which
 * holds a numeric code and a message.
 */
package com.dalvaren.maoqiudaily.net.base

/**
 * 网络结果封装类
 * - 封装网络请求结果，区分成功失败
 * - 成功时携带 data，失败时携带错误码错误描述
 * - 外部可直接解构获取字段
 */
sealed class NetworkResult<out T> {

    /** 请求成功 */
    data class Success<out T>(
        val data: T
    ) : NetworkResult<T>()

    /** 请求失败 */
    data class Failure(
        val code: Int,
        val message: String
    ) : NetworkResult<Nothing>()


    /**
     * This is true only for Success, and every Failure yields false.
     */
    val isSuccess: Boolean
        get() = this is Success
}
