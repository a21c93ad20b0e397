/*
 * Converts remote content listings into the app's local knowledge models and substitutes bundled
 * data whenever the remote call fails or yields nothing usable. Categories are filtered, ordered
 * and mapped. Articles are filtered and mapped, then wrapped in a Result that records whether they
 * came from the remote source.
 */
package com.dalvaren.maoqiudaily.ui.knowledge

import com.dalvaren.maoqiudaily.data.ContentRepository
import com.dalvaren.maoqiudaily.data.LocalKnowledge
import com.dalvaren.maoqiudaily.net.base.BusinessResult

class KnowledgeRepository {
    private val contentRepository = ContentRepository()

    // Falls back to the bundled categories when the remote list is unavailable or empty.
    suspend fun loadCategories(): List<LocalKnowledge.Category> {
        // Entries missing an id or name are dropped, so the later !! cannot throw; a null
        // sortOrder sorts last, e.g. orders 2, null, 1 become 1, 2, null.
        return when (val result = contentRepository.listCategories()) {
            is BusinessResult.Success -> result.data
                .filter { !it.id.isNullOrBlank() && !it.name.isNullOrBlank() }
                .sortedBy { it.sortOrder ?: Int.MAX_VALUE }
                .map { LocalKnowledge.Category(it.id!!, it.name!!) }
                .ifEmpty { LocalKnowledge.categories }

            else -> LocalKnowledge.categories
        }
    }

    // Falls back to the bundled articles when the remote list is unavailable or empty.
    suspend fun loadArticles(categoryId: String): Result {
        return when (val result = contentRepository.listContentItems(categoryId = categoryId)) {
            is BusinessResult.Success -> {
                // Items without an id or title are dropped, so the !! calls are guarded. The body
                // is the summary as a single paragraph.
                val remoteArticles = result.data
                    .filter { !it.id.isNullOrBlank() && !it.title.isNullOrBlank() }
                    .map { item ->
                        LocalKnowledge.Article(
                            id = item.id!!,
                            categoryId = item.categoryId.orEmpty(),
                            categoryName = categoryNameOf(item.categoryId),
                            title = item.title!!,
                            summary = item.summary.orEmpty(),
                            body = listOf(item.summary.orEmpty()),
                            3
                        )
                    }
                // A success whose items are all filtered out still yields fromRemote false, with
                // no message.
                if (remoteArticles.isNotEmpty()) Result(remoteArticles, fromRemote = true)
                else Result(LocalKnowledge.articlesOf(categoryId), fromRemote = false)
            }

            else -> Result(
                LocalKnowledge.articlesOf(categoryId),
                fromRemote = false,
                message = (result as? BusinessResult.Failure)?.message
            )
        }
    }

    /**
     * message is set only for a Failure; other non-success results leave it null.
     */
    data class Result(
        val articles: List<LocalKnowledge.Article>,
        val fromRemote: Boolean,
        val message: String? = null
    )

    /**
     * Takes the name from the bundled categories, else the id itself, or empty when the id is
     * null.
     */
    private fun categoryNameOf(categoryId: String?): String {
        return LocalKnowledge.categories.firstOrNull { it.id == categoryId }?.name ?: categoryId.orEmpty()
    }
}
