/*
 * Shows a list of RecordItem rows in a RecyclerView. submit replaces the whole list and redraws
 * every row. Each row shows the item's content, a relative time from TimeFormat and a fixed paw
 * icon. The delete icon appears only when an onDelete callback was passed in, and tapping it sends
 * that row's item to the callback.
 */
package com.dalvaren.maoqiudaily.ui.common

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.RecordItem

/** 历史记录列表 */
class RecordAdapter(
    private val onDelete: ((RecordItem) -> Unit)? = null
) : RecyclerView.Adapter<RecordAdapter.RecordViewHolder>() {

    /**
     * The adapter keeps its own list. submit copies the given items into it, so later changes to
     * the caller's list are not shown until submit is called again.
     */
    private val items = mutableListOf<RecordItem>()

    fun submit(newItems: List<RecordItem>) {
        items.clear()
        items.addAll(newItems)
        // Rebinds all rows with no per-item diff, so even a one-item change redraws the whole
        // list.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_record, parent, false)
        return RecordViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class RecordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView: ImageView = itemView.findViewById(R.id.iv_record_icon)
        private val contentView: TextView = itemView.findViewById(R.id.tv_record_content)
        private val timeView: TextView = itemView.findViewById(R.id.tv_record_time)
        private val deleteView: ImageView = itemView.findViewById(R.id.iv_record_delete)

        fun bind(item: RecordItem) {
            contentView.text = item.content
            timeView.text = TimeFormat.relativeDateTime(item.createdAt)
            iconView.setImageResource(R.drawable.ic_paw)
            // Holders are recycled, so visibility is set in both branches rather than relying on
            // the layout default.
            if (onDelete == null) {
                deleteView.visibility = View.GONE
            } else {
                deleteView.visibility = View.VISIBLE
                // The listener captures the item bound this time; a rebind replaces it, so a tap
                // always reports the row's current item.
                deleteView.setOnClickListener { onDelete.invoke(item) }
            }
        }
    }
}
