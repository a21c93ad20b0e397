/*
 * Retrofit suspend endpoints for two catalogs. Wallpaper types and wallpaper lists are paged with
 * p and n. Content categories, items and details are under petmemo/v1 and paged with page and
 * page_size. Content calls default kind to wallpaper, and Retrofit leaves a null categoryId out of
 * the query.
 */
package com.dalvaren.maoqiudaily.net.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths already include petmemo/v1, so this interface must be built on BASE_URL. On
 * BUSINESS_BASE_URL the segment would appear twice.
 */
interface CatalogApiService {

    /**
     * GET /api/wallpaper/getType 获取壁纸分类
     */
    @GET("wallpaper/getType")
    suspend fun getWallpaperTypes(): ApiResponse<List<WallpaperType>>

    /**
     * GET /api/wallpaper/getList 获取壁纸列表
     */
    @GET("wallpaper/getList")
    suspend fun getWallpaperList(
        @Query("type") type: String,
        @Query("p") page: Int = 1,
        @Query("n") size: Int = 20,
    ): ApiResponse<List<WallpaperItem>>

    /** GET /api/petmemo/v1/content/categories 获取内容分类（默认壁纸）。 */
    @GET("petmemo/v1/content/categories")
    suspend fun getContentCategories(
        @Query("kind") kind: String = "wallpaper"
    ): ApiResponse<List<ContentCategory>>

    /** GET /api/petmemo/v1/content/items 获取内容列表（默认壁纸）。 */
    @GET("petmemo/v1/content/items")
    suspend fun getContentItems(
        @Query("kind") kind: String = "wallpaper",
        @Query("category_id") categoryId: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiResponse<PageData>

    /** GET /api/petmemo/v1/content/items/{id} 获取内容详情。 */
    @GET("petmemo/v1/content/items/{id}")
    suspend fun getContentDetail(@Path("id") id: String): ApiResponse<ContentDetail>
}
