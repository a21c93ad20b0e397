/*
 * Feeds training articles into a RecyclerView using the item_knowledge row layout. The adapter
 * keeps its own list, which submit replaces in full before every row is redrawn. Each holder fills
 * a tag, title, summary and reading-time line, and passes row taps to the onClick given at
 * construction.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.LocalTrainingGuide

class TrainingGuideAdapter(
    private val onClick: (LocalTrainingGuide.Article) -> Unit,
) : RecyclerView.Adapter<TrainingGuideAdapter.Holder>() {

    private val items = mutableListOf<LocalTrainingGuide.Article>()

    /**
     * The new items are copied into the adapter's own list, so a later change to the caller's list
     * does not reach the rows. notifyDataSetChanged then rebinds every row.
     */
    fun submit(newItems: List<LocalTrainingGuide.Article>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_knowledge, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The child views are looked up once per holder and reused each time it is rebound.
         */
        private val tagView: TextView = itemView.findViewById(R.id.tv_knowledge_tag)
        private val titleView: TextView = itemView.findViewById(R.id.tv_knowledge_title)
        private val summaryView: TextView = itemView.findViewById(R.id.tv_knowledge_summary)
        private val timeView: TextView = itemView.findViewById(R.id.tv_knowledge_reading_time)

        fun bind(article: LocalTrainingGuide.Article) {
            tagView.setText(article.tag)
            titleView.setText(article.title)
            summaryView.setText(article.summary)
            // The knowledge_reading_time string is filled with readingMinutes as its format
            // argument.
            timeView.text = itemView.context.getString(R.string.knowledge_reading_time, article.readingMinutes)
            // The listener is set again on every bind, so a recycled row opens the article it now
            // shows.
            itemView.setOnClickListener { onClick(article) }
        }
    }
}
