/*
 * Wraps the business content API in BusinessResult-returning calls for categories, paged item
 * lists and single-item detail. Each call goes through safeBusinessCall from BusinessRepository,
 * which yields either a Success with data or a Failure. The list call then unwraps the page's
 * items, so callers receive a list, not the page envelope.
 */
package com.dalvaren.maoqiudaily.data

import com.dalvaren.maoqiudaily.net.api.ContentApiService
import com.dalvaren.maoqiudaily.net.api.ContentCategory
import com.dalvaren.maoqiudaily.net.api.ContentDetail
import com.dalvaren.maoqiudaily.net.api.ContentItem
import com.dalvaren.maoqiudaily.net.base.BusinessRepository
import com.dalvaren.maoqiudaily.net.base.BusinessResult
import com.dalvaren.maoqiudaily.net.http.NetworkManager

class ContentRepository : BusinessRepository() {
    /**
     * Created eagerly when the repository is constructed, unlike the lazy service in
     * CatalogRepository.
     */
    private val api: ContentApiService =
        NetworkManager.createBusinessService(ContentApiService::class.java)

    /**
     * Defaults to the "wallpaper" kind when no kind is given.
     */
    suspend fun listCategories(kind: String = "wallpaper"): BusinessResult<List<ContentCategory>> =
        safeBusinessCall {
            api.listCategories(kind)
        }

    /**
     * The nullable filters are passed through to the API as null when omitted.
     */
    suspend fun listContentItems(
        kind: String = "wallpaper",
        categoryId: String? = null,
        species: String? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): BusinessResult<List<ContentItem>> = safeBusinessCall {
        // Arguments are positional, so their order must match the service method's parameters. The
        // mapData step turns a null items field into an empty list.
        api.listContentItems(
            kind,
            categoryId,
            species,
            page,
            pageSize
        )
    }.mapData { it.items.orEmpty() }

    /**
     * Returns the service's Success or Failure without any transformation.
     */
    suspend fun getContentDetail(contentId: String): BusinessResult<ContentDetail> = safeBusinessCall {
        api.getContentDetail(contentId)
    }

    // Transforms the payload of a success; failures pass through unchanged.
    private fun <T, R> BusinessResult<T>.mapData(transform: (T) -> R): BusinessResult<R> = when (this) {
        is BusinessResult.Success -> BusinessResult.Success(transform(data))
        is BusinessResult.Failure -> this
    }
}
