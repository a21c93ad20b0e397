/*
 * Models the outcome of a business call as either Success, which holds data, or Failure, which
 * holds a code, a message and a nullable business error code.
 */
package com.dalvaren.maoqiudaily.net.base

/**
 * 业务结果封装类
 * - 封装业务接口结果，区分成功失败
 * - 成功时携带 data，失败时携带 code、错误描述及可选的业务错误码
 * - 外部可直接解构获取字段
 */
sealed class BusinessResult<out T> {

    /** 业务成功 */
    data class Success<out T>(
        val data: T
    ) : BusinessResult<T>()

    /** 业务失败 */
    data class Failure(
        val code: Int,
        val message: String,
        val errorCode: String?
    ) : BusinessResult<Nothing>()

    /**
     * This is true only for Success, and every Failure yields false.
     */
    val isSuccess: Boolean
        get() = this is Success
}
