/*
 * Lists the training articles for one species and opens a tapped article in GuideArticleSheet. The
 * species comes from the intent extra, or else from the current profile, and is normalized by
 * LocalTrainingGuide. That one value picks both the subtitle text and the article list. An empty
 * list hides the RecyclerView and shows the empty-state view instead.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.LocalTrainingGuide
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.SystemBars
import com.google.android.material.appbar.MaterialToolbar

class TrainingGuideActivity : AppCompatActivity() {

    /**
     * The adapter is built with the activity, and a row tap shows the sheet through
     * supportFragmentManager.
     */
    private val adapter = TrainingGuideAdapter { article ->
        GuideArticleSheet.show(supportFragmentManager, article)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_training_guide)
        SystemBars.applySystemBarInsets(findViewById<View>(android.R.id.content), true, true, true)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Falls back to the current profile's species when none is passed in
        val species = LocalTrainingGuide.normalizeSpecies(
            intent.getStringExtra(EXTRA_SPECIES) ?: PetProfileStore.getCurrentProfile()?.species,
        )
        findViewById<TextView>(R.id.tv_train_guide_subtitle).setText(getString(speciesSubtitleRes(species)))

        findViewById<RecyclerView>(R.id.rv_train_guide).apply {
            layoutManager = LinearLayoutManager(this@TrainingGuideActivity)
            // The qualifier is needed because, inside apply, a bare adapter would mean the
            // RecyclerView's own property.
            adapter = this@TrainingGuideActivity.adapter
            val items = LocalTrainingGuide.articlesForSpecies(species)
            this@TrainingGuideActivity.adapter.submit(items)
            // Exactly one of the empty view and the list is visible, chosen by whether items is
            // empty.
            this@TrainingGuideActivity.findViewById<View>(R.id.ll_train_guide_empty).isVisible = items.isEmpty()
            isVisible = items.isNotEmpty()
        }
    }

    /**
     * Any string other than the four listed gets the dog subtitle.
     */
    private fun speciesSubtitleRes(species: String): Int = when (species) {
        "cat" -> R.string.yy_train_guide_sub_cat
        "rabbit" -> R.string.yy_train_guide_sub_rabbit
        "hamster" -> R.string.yy_train_guide_sub_hamster
        "other" -> R.string.yy_train_guide_sub_other
        else -> R.string.yy_train_guide_sub_dog
    }

    companion object {
        private const val EXTRA_SPECIES = "extra_species"

        fun intent(context: Context, species: String?): Intent =
            Intent(context, TrainingGuideActivity::class.java).apply {
                // A null or blank species is left out, so onCreate falls back to the current
                // profile's species.
                if (!species.isNullOrBlank()) putExtra(EXTRA_SPECIES, species)
            }
    }
}
