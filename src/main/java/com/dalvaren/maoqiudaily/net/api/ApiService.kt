package com.dalvaren.maoqiudaily.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 通用接口。
 */
interface ApiService {

    /** 拉用户档案；纯 GET，无参数。 */
    @GET("user/profile")
    suspend fun getUserProfile(): ApiResponse<Any>

    /** 提交表单或上报；POST + JSON。 */
    @POST("common/submit")
    suspend fun submit(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>
}
