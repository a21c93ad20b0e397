package com.dalvaren.maoqiudaily.net.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * AuthApiService 定义了接口方法，用于 HTTP 请求。
 */
interface AuthApiService {

    /** POST /api/auth/send_code/v2 发送登录验证码 */
    @POST("auth/send_code/v2")
    suspend fun sendCode(@Body req: SendCodeReq): ApiResponse<SendCodeData>

    /** POST /api/auth/login/v2 登录 */
    @POST("auth/login/v2")
    suspend fun login(@Body req: LoginReq): ApiResponse<LoginData>

    /** GET  /api/auth/me/v2 拉当前登录用户信息 */
    @GET("auth/me/v2")
    suspend fun me(): ApiResponse<UserInfo>
}
