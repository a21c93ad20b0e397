/*
 * Declares the Retrofit suspend endpoints that sync babies, records, photos and milestones with a
 * server, plus a multipart image upload. Each of those four resources has a paged list call, a
 * create call taking a free-form map body, and a delete by path id; babies and records also have
 * updates, and babies can be marked current. Two sync/ calls, a bare bootstrap fetch and a
 * map-bodied push, sit beside them. Callers invoke every method from a coroutine.
 */
package com.dalvaren.maoqiudaily.net.api

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Keeps the Map<String, Any?> bodies and List<Any?> results free of Java wildcards, so Retrofit
 * can resolve converters for them by reflection.
 */
@JvmSuppressWildcards
interface PetSyncApiService {

    @POST("uploads/image")
    @Multipart
    suspend fun uploadImage(@Part file: MultipartBody.Part): ApiResponse<Any?>

    /**
     * Defaults fetch only page 1 with 50 items; callers needing more must request later pages.
     */
    @GET("babies")
    suspend fun listBabies(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50
    ): ApiResponse<List<Any?>>

    @POST("babies")
    suspend fun createBaby(@Body body: Map<String, Any?>): ApiResponse<Any?>

    /**
     * A null babyId leaves the baby_id query parameter out, so the list is not filtered by baby.
     */
    @GET("records")
    suspend fun listRecords(
        @Query("baby_id") babyId: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50
    ): ApiResponse<List<Any?>>

    @POST("records")
    suspend fun createRecord(@Body body: Map<String, Any?>): ApiResponse<Any?>

    @PUT("records/{id}")
    suspend fun updateRecord(
        @Path("id") id: String,
        @Body body: Map<String, Any?>
    ): ApiResponse<Any?>

    @GET("photos")
    suspend fun listPhotos(
        @Query("baby_id") babyId: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50
    ): ApiResponse<List<Any?>>

    @POST("photos")
    suspend fun createPhoto(@Body body: Map<String, Any?>): ApiResponse<Any?>

    @GET("milestones")
    suspend fun listMilestones(
        @Query("baby_id") babyId: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50
    ): ApiResponse<List<Any?>>

    @POST("milestones")
    suspend fun createMilestone(@Body body: Map<String, Any?>): ApiResponse<Any?>

    @GET("sync/bootstrap")
    suspend fun bootstrap(): ApiResponse<Any?>

    @POST("sync/push")
    suspend fun push(@Body body: Map<String, Any?>): ApiResponse<Any?>

    @PUT("babies/{id}")
    suspend fun updateBaby(
        @Path("id") id: String,
        @Body body: Map<String, Any?>
    ): ApiResponse<Any?>

    @DELETE("babies/{id}")
    suspend fun deleteBaby(@Path("id") id: String): ApiResponse<Any?>

    /**
     * Sends a POST with no body; the id in the path alone selects the baby.
     */
    @POST("babies/{id}/current")
    suspend fun setCurrentBaby(@Path("id") id: String): ApiResponse<Any?>

    @DELETE("records/{id}")
    suspend fun deleteRecord(@Path("id") id: String): ApiResponse<Any?>

    @DELETE("photos/{id}")
    suspend fun deletePhoto(@Path("id") id: String): ApiResponse<Any?>

    @DELETE("milestones/{id}")
    suspend fun deleteMilestone(@Path("id") id: String): ApiResponse<Any?>
}
