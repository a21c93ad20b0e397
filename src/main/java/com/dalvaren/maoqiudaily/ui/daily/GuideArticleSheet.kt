/*
 * Shows one training-guide article in a bottom sheet. show() passes only the article id through
 * the arguments Bundle, and onViewCreated looks the article up again in LocalTrainingGuide. The
 * sheet can therefore be recreated from its arguments alone. The body is built as one TextView per
 * paragraph, and the acknowledge button simply closes the sheet.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.LocalTrainingGuide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** 指南文章阅读弹层（弹层不跳转） */
class GuideArticleSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_article, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument becomes an empty id. An id with no matching article dismisses the
        // sheet before any view is filled in.
        val articleId = requireArguments().getString(ARG_ARTICLE_ID).orEmpty()
        val article = LocalTrainingGuide.articleOf(articleId)
        if (article == null) {
            dismiss()
            return
        }

        view.findViewById<TextView>(R.id.tv_article_tag).text = article.tag
        view.findViewById<TextView>(R.id.tv_article_title).text = article.title
        view.findViewById<TextView>(R.id.tv_article_reading_time).text =
            getString(R.string.knowledge_reading_time, article.readingMinutes)

        val bodyContainer = view.findViewById<LinearLayout>(R.id.ll_article_body)
        // Removing existing children keeps paragraphs from being added twice if the view is filled
        // again.
        bodyContainer.removeAllViews()
        article.body.forEach { paragraph ->
            bodyContainer.addView(
                TextView(requireContext()).apply {
                    text = paragraph
                    // The color is resolved against the current context theme.
                    setTextColor(resources.getColor(R.color.text_primary, requireContext().theme))
                    textSize = 15f
                    setLineSpacing(4f, 1f)
                    // The 10dp bottom padding separates paragraphs. At a density of 2.0 that is 20
                    // px.
                    setPadding(0, 0, 0, dp(10))
                }
            )
        }

        view.findViewById<View>(R.id.btn_article_acknowledge).setOnClickListener { dismiss() }
    }

    /**
     * The result is truncated toward zero. For example, 3 at density 1.5 gives 4.5, which becomes
     * 4.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "GuideArticleSheet"
        private const val ARG_ARTICLE_ID = "arg_article_id"

        fun show(
            fragmentManager: FragmentManager,
            article: LocalTrainingGuide.Article
        ) {
            // If a sheet with this tag already exists, no second one is created, for example after
            // a quick double tap.
            if (fragmentManager.findFragmentByTag(TAG) != null) return
            GuideArticleSheet().apply {
                arguments = Bundle().apply { putString(ARG_ARTICLE_ID, article.id) }
            }.show(fragmentManager, TAG)
        }
    }
}
