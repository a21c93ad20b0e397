package com.dalvaren.maoqiudaily.net.api

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Business channel, relative to BUSINESS_BASE_URL (petmemo/v1/).
 */
interface FeedbackApiService {

    /** POST /api/petmemo/v1/feedback 提交反馈 */
    @POST("feedback")
    suspend fun submitFeedback(@Body req: FeedbackRequest): ApiResponse<FeedbackReceipt>
}
