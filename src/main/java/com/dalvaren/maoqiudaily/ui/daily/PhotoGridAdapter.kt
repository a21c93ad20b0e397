/*
 * Feeds a list of PetPhoto records to a RecyclerView grid and loads each thumbnail with Coil.
 * submit replaces the whole list and redraws every cell. Each Holder then requests its image from
 * the photo url and shows the white card drawable while loading and on failure.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.PetPhoto

class PhotoGridAdapter : RecyclerView.Adapter<PhotoGridAdapter.Holder>() {

    /**
     * submit copies the caller's items into this list, so later changes to the caller's list do
     * not change what is shown.
     */
    private val items = mutableListOf<PetPhoto>()

    fun submit(list: List<PetPhoto>) {
        items.clear()
        items.addAll(list)
        // This is a full refresh with no diffing and no item animations.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_pet_photo_grid, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumb: ImageView = itemView.findViewById(R.id.iv_photo_thumb)

        fun bind(photo: PetPhoto) {
            // The app-wide Coil loader is used, and enqueue loads the image asynchronously, so the
            // thumbnail arrives after bind returns.
            val loader = Coil.imageLoader(thumb.context)
            val request = ImageRequest.Builder(thumb.context)
                .data(photo.url)
                .target(thumb)
                .crossfade(true)
                .placeholder(R.drawable.bg_card_white)
                .error(R.drawable.bg_card_white)
                .build()
            loader.enqueue(request)
        }
    }
}
