/*
 * Fetches breed groups and breeds through PethomeApiService and keeps them in per-instance memory
 * caches. A failed request returns an empty list instead of throwing. groups and circles serve
 * cached data unless forceRefresh is set, while allCircles and search call the classify endpoint
 * every time.
 */
package com.dalvaren.maoqiudaily.data

import com.dalvaren.maoqiudaily.net.api.MagCircle
import com.dalvaren.maoqiudaily.net.api.MagClassifyGroup
import com.dalvaren.maoqiudaily.net.api.MagGroup
import com.dalvaren.maoqiudaily.net.api.PethomeApiService
import com.dalvaren.maoqiudaily.net.http.NetworkManager

/**
 * 品种库仓库（懒加载 + 内存缓存）。
 */
class BreedRepository {

    private val api: PethomeApiService by lazy {
        NetworkManager.createService(PethomeApiService::class.java)
    }

    private var groupCache: List<MagGroup> = emptyList()
    private val circleCache = mutableMapOf<Int, List<MagCircle>>()

    suspend fun groups(forceRefresh: Boolean = false): List<MagGroup> {
        // An empty cached list counts as not loaded, so an empty result is fetched again on the
        // next call.
        if (!forceRefresh && groupCache.isNotEmpty()) return groupCache
        val result = runCatching { api.getGroups().list }
        // 仅在请求成功时更新缓存
        result.onSuccess { groupCache = it }
        return result.getOrElse { emptyList() }
    }

    suspend fun circles(groupId: Int, forceRefresh: Boolean = false): List<MagCircle> {
        if (!forceRefresh) circleCache[groupId]?.let { return it }
        val all = mutableListOf<MagCircle>()
        // At most 3 pages of 40, so 120 breeds. A failed or empty page ends the loop, and a short
        // page, such as 25 items, is taken as the last one.
        for (page in 1..3) {
            val list = runCatching { api.getCircles(groupId, page, PAGE_SIZE).list }.getOrElse { emptyList() }
            if (list.isEmpty()) break
            all.addAll(list)
            if (list.size < PAGE_SIZE) break
        }
        // Whatever was gathered is cached, even an empty list after a failure.
        circleCache[groupId] = all
        return all
    }

    /** 一次拿全部品种（classify 端点按大类分组）。 */
    suspend fun allCircles(): List<MagCircle> {
        val classify: List<MagClassifyGroup> = runCatching { api.getClassify().list }.getOrElse { emptyList() }
        return classify.flatMap { it.circles }
    }

    /** 全量搜索：拉取全部品种，再本地按名称忽略大小写匹配。 */
    suspend fun search(keyword: String): List<MagCircle> {
        if (keyword.isBlank()) return emptyList()
        return allCircles().filter { it.name.contains(keyword, ignoreCase = true) }
    }

    companion object {
        private const val PAGE_SIZE = 40
    }
}
