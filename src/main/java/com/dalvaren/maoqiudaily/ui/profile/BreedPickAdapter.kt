/*
 * Lists MagCircle entries by name in a RecyclerView and passes the tapped entry to onPick. submit
 * replaces the whole list and redraws every row, and each bind sets the row's text and click
 * target from the item at that position.
 */
package com.dalvaren.maoqiudaily.ui.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.net.api.MagCircle

class BreedPickAdapter(
    private val onPick: (MagCircle) -> Unit
) : RecyclerView.Adapter<BreedPickAdapter.VH>() {

    private val items = mutableListOf<MagCircle>()

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not alter the rows. An empty list leaves no rows.
     */
    fun submit(newItems: List<MagCircle>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_breed_pick, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.tv_breed_name)

        fun bind(circle: MagCircle) {
            nameView.text = circle.name
            // The listener is replaced on every bind, so a recycled row reports the item it now
            // shows, not the one it showed earlier.
            itemView.setOnClickListener { onPick(circle) }
        }
    }
}
