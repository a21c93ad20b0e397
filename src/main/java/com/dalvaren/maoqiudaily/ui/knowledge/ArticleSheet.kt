/*
 * Shows one locally stored article in a bottom sheet. show() puts only the article id into the
 * arguments Bundle. onViewCreated looks the id up again through LocalKnowledge.articleOf, fills
 * the header views, and then adds one TextView per body paragraph to a container. If the lookup
 * finds nothing, the sheet dismisses itself before any view is filled.
 */
package com.dalvaren.maoqiudaily.ui.knowledge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.LocalKnowledge
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ArticleSheet : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_article, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument falls back through orEmpty() to the same lookup, not to an exception.
        val articleId = requireArguments().getString(ARG_ARTICLE_ID).orEmpty()
        // A null lookup dismisses and returns at once, so none of the binding below ever sees a
        // missing article.
        val article = LocalKnowledge.articleOf(articleId) ?: run {
            dismiss()
            return
        }

        view.findViewById<TextView>(R.id.tv_article_tag).text = article.categoryName
        view.findViewById<TextView>(R.id.tv_article_title).text = article.title
        view.findViewById<TextView>(R.id.tv_article_reading_time).text =
            getString(R.string.knowledge_reading_time, article.readingMinutes)

        val bodyContainer = view.findViewById<LinearLayout>(R.id.ll_article_body)
        // Paragraphs are appended in list order as separate TextViews, and an empty body leaves
        // the container blank.
        article.body.forEach { paragraph ->
            TextView(requireContext()).apply {
                text = paragraph
                // The colour is resolved against the current theme, so it follows theme attributes
                // rather than a fixed value.
                setTextColor(resources.getColor(R.color.text_primary, requireContext().theme))
                textSize = 15f
                setLineSpacing(4f, 1.0f)
                // Only bottom padding is set, which gives a 10dp gap after every paragraph,
                // including the last one.
                setPadding(0, 0, 0, dp(10))
            }.also(bodyContainer::addView)
        }

        view.findViewById<View>(R.id.btn_article_acknowledge).setOnClickListener { dismiss() }
    }

    /**
     * Converts dp to pixels by screen density and truncates the result. For example, 10 at density
     * 2.75 gives 27.5, which becomes 27.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    companion object {
        private const val TAG = "ArticleSheet"
        private const val ARG_ARTICLE_ID = "arg_article_id"

        fun show(fragmentManager: FragmentManager, article: LocalKnowledge.Article) {
            // Returns silently when a sheet with this tag exists, so a second tap while one is
            // open does nothing.
            if (fragmentManager.findFragmentByTag(TAG) != null) return
            ArticleSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_ARTICLE_ID, article.id)
                }
            }.show(fragmentManager, TAG)
        }
    }
}
