/*
 * Reads content categories, paged items filtered by kind, category and species, and single item
 * details. The paths are relative, so on BUSINESS_BASE_URL they reach the same petmemo/v1
 * endpoints as CatalogApiService.
 */
package com.dalvaren.maoqiudaily.net.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ContentApiService {
    @GET("content/categories")
    suspend fun listCategories(@Query("kind") kind: String): ApiResponse<List<ContentCategory>>

    /**
     * Null filters are left out of the query string.
     */
    @GET("content/items")
    suspend fun listContentItems(
        @Query("kind") kind: String,
        @Query("category_id") categoryId: String? = null,
        @Query("species") species: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiResponse<PageData>

    @GET("content/items/{content_id}")
    suspend fun getContentDetail(@Path("content_id") contentId: String): ApiResponse<ContentDetail>
}
