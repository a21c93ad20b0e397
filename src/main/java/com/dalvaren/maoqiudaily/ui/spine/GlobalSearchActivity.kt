/*
 * Searches entries for the current profile and lists the matching strings. onCreate reads the
 * current profile id once and wires the toolbar back arrow and the result list. An editor action
 * on the search field sends the typed query, that id and PetProfileStore.getRecords() to
 * PetSpineStore.searchIndex, and the returned strings replace the adapter's contents. A search
 * runs only on an editor action, not on each keystroke, and every row is a single line of text.
 */
package com.dalvaren.maoqiudaily.ui.spine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.PetSpineStore
import com.dalvaren.maoqiudaily.util.SystemBars
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText

class GlobalSearchActivity : AppCompatActivity() {
    private lateinit var adapter: ResultAdapter
    private var babyId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_global_search)
        SystemBars.applySystemBarInsets(findViewById<View>(android.R.id.content), true, true, true)

        // With no current profile the id is an empty string rather than null, and a profile change
        // while this screen is open is not picked up.
        babyId = PetProfileStore.getCurrentProfile()?.id.orEmpty()
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        adapter = ResultAdapter()
        val rv = findViewById<RecyclerView>(R.id.rv_results)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // The listener returns true for every action id, so each editor action is consumed, and
        // the query is passed without trimming.
        findViewById<TextInputEditText>(R.id.et_search).setOnEditorActionListener { v, _, _ ->
            val query = v.text?.toString().orEmpty()
            adapter.submit(PetSpineStore.searchIndex(query, babyId, PetProfileStore.getRecords()))
            true
        }
    }

    private class ResultAdapter : RecyclerView.Adapter<ResultAdapter.H>() {
        private val items = mutableListOf<String>()
        /**
         * This replaces all items and redraws the whole list, so an empty result clears the rows
         * shown earlier.
         */
        fun submit(list: List<String>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): H {
            val v = LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            return H(v)
        }

        override fun onBindViewHolder(holder: H, position: Int) {
            holder.title.text = items[position]
        }

        override fun getItemCount(): Int = items.size

        /**
         * This holds the text1 view of the platform's simple_list_item_1 row layout.
         */
        class H(v: View) : RecyclerView.ViewHolder(v) {
            val title: TextView = v.findViewById(android.R.id.text1)
        }
    }
}
