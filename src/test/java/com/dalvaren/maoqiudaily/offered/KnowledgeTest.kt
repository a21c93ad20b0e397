/*
 * Covers KnowledgeRepository with the backend up and down, then renders the fallback articles
 * through KnowledgeAdapter in a bare RecyclerView and opens ArticleSheet from a row click. The
 * offline test runs in order: load from the repository, launch MainActivity as the fragment host,
 * lay the list out by hand, click the first row, then dismiss the sheet and check that no fragment
 * is left under its tag.
 */
package com.dalvaren.maoqiudaily.offered

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.LocalKnowledge
import com.dalvaren.maoqiudaily.ui.knowledge.ArticleSheet
import com.dalvaren.maoqiudaily.ui.knowledge.KnowledgeAdapter
import com.dalvaren.maoqiudaily.ui.knowledge.KnowledgeRepository
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** ui.knowledge: KnowledgeRepository's content from the backend, its local fallback, the list and the article sheet. */
class KnowledgeTest : AppTestBase() {

    @Test
    fun remoteContentFromBackend() = runBlocking {
        val repo = KnowledgeRepository()
        assertEquals(listOf("猫咪照顾", "狗狗照顾", "新手适应", "健康档案"), repo.loadCategories().map { it.name })
        val result = repo.loadArticles("cat-care")
        assertTrue(result.fromRemote)
        assertEquals(listOf("c-101", "c-102"), result.articles.map { it.id })
        val first = result.articles.first()
        assertEquals("猫咪照顾", first.categoryName)
        // The remote article's body is expected to be just its summary, as one paragraph.
        assertEquals(listOf(first.summary), first.body)
    }

    @Test
    fun serverDownFallsBackToLocalArticlesShownInListAndSheet() {
        // The backend is stopped before the repository is built, so both its category load and its
        // article load hit a dead server.
        backend.stop()
        val repo = KnowledgeRepository()
        val result = runBlocking { repo.loadArticles("dog-care") }
        assertFalse(result.fromRemote)
        assertNotNull(result.message)
        // The fallback returns exactly LocalKnowledge's list for the id, and it sets a message for
        // the caller.
        assertEquals(LocalKnowledge.articlesOf("dog-care"), result.articles)
        assertEquals(LocalKnowledge.categories, runBlocking { repo.loadCategories() })

        val host = launch(MainActivity::class.java).get()
        idle()
        val list = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        list.adapter = KnowledgeAdapter { ArticleSheet.show(host.supportFragmentManager, it) }
            .apply { submit(result.articles) }
        // The list is never attached to a window, so measure and layout are called directly; 4000
        // px of height leaves room for the rows to be created.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Three rows are bound from the submitted articles.
        assertEquals(3, list.childCount)
        val row = list.getChildAt(0)
        val article = result.articles.first()
        assertEquals(article.title, row.findViewById<TextView>(R.id.tv_knowledge_title).text)
        assertEquals("约 3 分钟读完", row.findViewById<TextView>(R.id.tv_knowledge_reading_time).text)

        // The adapter's click callback shows ArticleSheet on the host's fragment manager, under
        // the tag looked up below.
        row.performClick()
        idle()
        val sheet = host.supportFragmentManager.findFragmentByTag("ArticleSheet") as BottomSheetDialogFragment
        val view = sheet.requireView()
        assertEquals(article.title, view.findViewById<TextView>(R.id.tv_article_title).text)
        // The sheet adds one child view for each body paragraph.
        assertEquals(article.body.size, view.findViewById<LinearLayout>(R.id.ll_article_body).childCount)
        view.findViewById<View>(R.id.btn_article_acknowledge).performClick()
        idle()
        assertNull(host.supportFragmentManager.findFragmentByTag("ArticleSheet"))
    }
}
