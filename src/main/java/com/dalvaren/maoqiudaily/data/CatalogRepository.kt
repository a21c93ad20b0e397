/*
 * Fetches wallpapers and content items from the catalog API and returns plain lists rather than
 * results. Every network or parsing error is swallowed, so callers cannot distinguish a failed
 * request from an empty page.
 */
package com.dalvaren.maoqiudaily.data

import com.dalvaren.maoqiudaily.net.api.CatalogApiService
import com.dalvaren.maoqiudaily.net.api.ContentItem
import com.dalvaren.maoqiudaily.net.api.WallpaperItem
import com.dalvaren.maoqiudaily.net.http.NetworkManager

class CatalogRepository {
    /**
     * The service is built on first use, not when the repository is constructed.
     */
    private val api: CatalogApiService by lazy {
        NetworkManager.createService(CatalogApiService::class.java)
    }

    /**
     * Always requests the "animal" category; page and size are passed through unchanged.
     */
    suspend fun animalWallpapers(page: Int = 1, size: Int = 20): List<WallpaperItem> {
        return runCatching {
            api.getWallpaperList("animal", page, size).data
        }.getOrNull() ?: emptyList()
    }

    suspend fun contents(page: Int = 1, pageSize: Int = 20): List<ContentItem> {
        return runCatching {
            // A missing data or items field becomes an empty list, and a thrown error does too.
            api.getContentItems(page = page, pageSize = pageSize).data?.items.orEmpty()
        }.getOrDefault(emptyList())
    }
}
