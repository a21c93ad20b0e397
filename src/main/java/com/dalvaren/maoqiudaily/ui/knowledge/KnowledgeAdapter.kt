/*
 * Shows article cards in a RecyclerView and passes taps to the caller's onClick callback. submit()
 * replaces the whole backing list and redraws every row. ArticleViewHolder looks up its four
 * TextViews once at creation and refills them on each bind.
 */
package com.dalvaren.maoqiudaily.ui.knowledge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.LocalKnowledge

class KnowledgeAdapter(
    private val onClick: (LocalKnowledge.Article) -> Unit
) : RecyclerView.Adapter<KnowledgeAdapter.ArticleViewHolder>() {
    /**
     * Copies the elements given to submit(), so later changes to the caller's list are not seen
     * until submit() is called again.
     */
    private val items = mutableListOf<LocalKnowledge.Article>()

    fun submit(newItems: List<LocalKnowledge.Article>) {
        items.clear()
        items.addAll(newItems)
        // Refreshes everything without item-level diffing, so every visible row rebinds even when
        // only one article changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_knowledge,
            parent,
            false
        )
        return ArticleViewHolder(view)
    }

    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Declared inner so it can reach the adapter's onClick callback.
     */
    inner class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tagView = itemView.findViewById<TextView>(R.id.tv_knowledge_tag)
        private val titleView = itemView.findViewById<TextView>(R.id.tv_knowledge_title)
        private val summaryView = itemView.findViewById<TextView>(R.id.tv_knowledge_summary)
        private val readingView = itemView.findViewById<TextView>(R.id.tv_knowledge_reading_time)

        fun bind(article: LocalKnowledge.Article) {
            tagView.text = article.categoryName
            titleView.text = article.title
            summaryView.text = article.summary
            readingView.text = itemView.context.getString(
                R.string.knowledge_reading_time,
                article.readingMinutes
            )
            // The listener is replaced on every bind, so a recycled row reports the article it
            // currently shows, not one it showed before.
            itemView.setOnClickListener { onClick(article) }
        }
    }
}
