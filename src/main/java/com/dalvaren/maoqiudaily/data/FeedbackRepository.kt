/*
 * Sends user feedback over a business API and, when that API rejects the request as invalid,
 * switches to a generic feedback API. The switch is kept in a persisted MMKV flag that submit
 * reads first; once it is set, calls go straight to the generic channel, so the business path that
 * would clear it is no longer reached. A generic success becomes a locally built receipt, and
 * failures from either channel are returned unchanged.
 */
package com.dalvaren.maoqiudaily.data

import com.dalvaren.maoqiudaily.net.api.FeedbackApiService
import com.dalvaren.maoqiudaily.net.api.FeedbackReceipt
import com.dalvaren.maoqiudaily.net.api.FeedbackRequest
import com.dalvaren.maoqiudaily.net.api.GenericFeedbackApiService
import com.dalvaren.maoqiudaily.net.api.GenericFeedbackRequest
import com.dalvaren.maoqiudaily.net.base.BusinessRepository
import com.dalvaren.maoqiudaily.net.base.BusinessResult
import com.dalvaren.maoqiudaily.net.http.NetworkManager
import com.dalvaren.maoqiudaily.util.MMKVStore

class FeedbackRepository : BusinessRepository() {

    private val api = NetworkManager.createBusinessService(FeedbackApiService::class.java)
    private val genericApi = NetworkManager.createService(GenericFeedbackApiService::class.java)

    suspend fun submit(req: FeedbackRequest): BusinessResult<FeedbackReceipt> {
        if (MMKVStore.getBoolean(KEY_FEEDBACK_FALLBACK, false)) {
            return submitGeneric(req)
        }
        val result = safeBusinessCall { api.submitFeedback(req) }
        if (result is BusinessResult.Success) {
            // Clearing the flag after a business success keeps the business channel as the
            // default.
            MMKVStore.putBoolean(KEY_FEEDBACK_FALLBACK, false)
            return result
        }
        // The business channel rejected the request: switch to the generic channel from now on
        if (isValidationFailure(result)) {
            MMKVStore.putBoolean(KEY_FEEDBACK_FALLBACK, true)
            return submitGeneric(req)
        }
        // Any other failure is returned as is, without trying the generic channel.
        return result
    }

    private suspend fun submitGeneric(req: FeedbackRequest): BusinessResult<FeedbackReceipt> {
        return when (val result = safeBusinessCall {
            genericApi.submitFeedback(
                GenericFeedbackRequest(
                    content = req.content,
                    contact = req.contact,
                    userId = 0,
                )
            )
        }) {
            is BusinessResult.Success -> BusinessResult.Success(
                FeedbackReceipt(
                    "local-${System.currentTimeMillis()}",
                    "received",
                    null,
                )
            )
            is BusinessResult.Failure -> result
        }
    }

    private fun isValidationFailure(result: BusinessResult<FeedbackReceipt>): Boolean {
        if (result !is BusinessResult.Failure) return false
        if (result.code == HTTP_UNPROCESSABLE_ENTITY) return true
        val message = result.message
        // Besides code 422, a message naming 422, VALIDATION_ERROR, app_name or package_name also
        // counts, so code 400 with "missing package_name" still triggers the fallback.
        return message.contains("422") ||
            message.contains("VALIDATION_ERROR") ||
            message.contains("app_name") ||
            message.contains("package_name")
    }

    companion object {
        private const val HTTP_UNPROCESSABLE_ENTITY = 422
        private const val KEY_FEEDBACK_FALLBACK = "feedback_use_generic_channel"
    }
}
