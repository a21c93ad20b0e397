/*
 * Retrofit endpoints for a community feed: groups and classifications come whole, while circles
 * page per group via p and step.
 */
package com.dalvaren.maoqiudaily.net.api

import retrofit2.http.GET
import retrofit2.http.Query

interface PethomeApiService {

    /** 社区分组列表 */
    @GET("pethome/community/v1/circleGroup")
    suspend fun getGroups(): MagResponse<MagGroup>

    /** 圈动态分类列表 */
    @GET("pethome/community/v1/circleClassifyList")
    suspend fun getClassify(): MagResponse<MagClassifyGroup>

    /** 分页拉取指定分组的动态列表 */
    @GET("pethome/community/v1/circleListByGroup")
    suspend fun getCircles(
        @Query("group_id") groupId: Int,
        @Query("p") page: Int = 1,
        @Query("step") step: Int = 30,
    ): MagResponse<MagCircle>
}
