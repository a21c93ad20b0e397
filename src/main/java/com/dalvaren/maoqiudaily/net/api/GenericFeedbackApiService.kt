package com.dalvaren.maoqiudaily.net.api

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Generic channel on the main base URL, the same common/submit endpoint as ApiService.submit.
 */
interface GenericFeedbackApiService {

    /** POST /api/common/submit 通用表单提交 */
    @POST("common/submit")
    suspend fun submitFeedback(@Body req: GenericFeedbackRequest): ApiResponse<Any?>
}
