/*
 * Stacks a large value text, a small label text and a horizontal progress bar in a vertical
 * layout. All three views are built once and added in init. setContent only changes the two texts.
 * setProgress scales a 0..1 fraction to the bar's integer range and shows the bar only for
 * positive input.
 */
package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalvaren.maoqiudaily.R

/**
 * 数字统计卡：大号数值 + 标签，进度大于 0 时下方显示进度条。
 */
class PetStatCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val valueText = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        setTextColor(ContextCompat.getColor(context, R.color.text_primary))
    }
    private val labelText = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
    }
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        // With 1000 steps the bar resolves to 0.1%. Finer fractions are lost in the integer
        // progress.
        max = PROGRESS_MAX
        visibility = View.GONE
    }

    init {
        orientation = VERTICAL
        addView(valueText)
        addView(labelText)
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setContent(value: String, label: String) {
        valueText.text = value
        labelText.text = label
    }

    /** progress ∈ 0..1；0 表示不显示进度条。 */
    fun setProgress(progress: Float) {
        // Example: 0.4567 × 1000 = 456.7, truncated to 456. Values outside 0..1 are left to
        // ProgressBar's own range handling.
        progressBar.progress = (progress * PROGRESS_MAX).toInt()
        // Visibility follows the raw fraction, not the scaled integer. So 0.0004 scales to 0 but
        // still shows an empty bar.
        progressBar.visibility = if (progress > 0f) View.VISIBLE else View.GONE
    }

    private companion object {
        const val PROGRESS_MAX = 1000
    }
}
