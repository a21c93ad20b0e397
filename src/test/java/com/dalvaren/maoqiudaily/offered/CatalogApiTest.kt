/*
 * Exercises CatalogRepository's wallpaper list and paged content list, then stops the backend to
 * confirm both come back as empty lists. A second test posts a map through ApiService.submit and
 * reads back what the backend recorded.
 */
package com.dalvaren.maoqiudaily.offered

import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.data.CatalogRepository
import com.dalvaren.maoqiudaily.net.api.ApiService
import com.dalvaren.maoqiudaily.net.http.NetworkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** data.CatalogRepository and net.api.ApiService.submit against the backend stand-in. */
class CatalogApiTest : AppTestBase() {

    @Test
    fun catalogListsWallpapersAndContentAndIsEmptyWhenServerDown() = runBlocking {
        val repo = CatalogRepository()
        val wallpapers = repo.animalWallpapers()
        assertEquals(listOf(11, 12), wallpapers.map { it.id })
        assertEquals(backend.baseUrl + "images/wallpaper/animal-1.png", wallpapers.first().img)
        // With pageSize 2, the default page gives c-101 and c-102 and page 2 gives the next two,
        // so the pages do not overlap.
        assertEquals(listOf("c-101", "c-102"), repo.contents(pageSize = 2).map { it.id })
        assertEquals(listOf("c-201", "c-301"), repo.contents(page = 2, pageSize = 2).map { it.id })

        // After stop every request fails, and the repository must return empty lists rather than
        // throw.
        backend.stop()
        assertTrue(repo.animalWallpapers().isEmpty())
        assertTrue(repo.contents().isEmpty())
    }

    @Test
    fun submitPostsTheBody() = runBlocking {
        val api = NetworkManager.createService(ApiService::class.java)
        val resp = api.submit(mapOf("type" to "report", "count" to 3, "note" to null))
        assertEquals(1, resp.code)
        val got = backend.submissions.single()
        assertEquals("report", got["type"].asString)
        assertEquals(3, got["count"].asInt)
    }
}
