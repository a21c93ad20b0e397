/*
 * Shows a row of equal-width TextView segments built from a label list and highlights one of them.
 * setItems rebuilds every child and stores the labels and a clamped index. Each segment's click
 * listener calls select, which ignores the segment already chosen, stores the new index, repaints
 * through applyState and then calls the listener given to setOnSelected. applyState finds segments
 * by child position, so it relies on the children being exactly the segments setItems added, in
 * label order.
 */
package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dalvaren.maoqiudaily.R

/**
 * 分段选择器：一排等宽分段，选中段用 bg_segment_on 高亮。点选其他段时回调 (index, label)。
 */
class PetSegmentedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var items: List<String> = emptyList()
    private var selectedIndex = 0
    /**
     * Stays null until setOnSelected is called, and select skips the call while it is null.
     */
    private var onSelected: ((Int, String) -> Unit)? = null

    init {
        orientation = HORIZONTAL
    }

    /** 重建分段；selected 越界时取最近的一段。不触发回调。 */
    fun setItems(labels: List<String>, selected: Int = 0) {
        items = labels
        // The upper bound is at least 0, so coerceIn gets a valid range even for an empty list:
        // with no labels the range is 0..0 and the index becomes 0 instead of throwing.
        selectedIndex = selected.coerceIn(0, (labels.size - 1).coerceAtLeast(0))
        removeAllViews()
        labels.forEachIndexed { index, label ->
            val segment = TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                minHeight = resources.getDimensionPixelSize(R.dimen.min_touch_target)
                setOnClickListener { select(index) }
            }
            // Width 0 with weight 1 splits the row evenly: three labels each get a third of the
            // width, whatever their text length.
            addView(segment, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        applyState()
    }

    fun setOnSelected(listener: (index: Int, label: String) -> Unit) {
        onSelected = listener
    }

    private fun select(index: Int) {
        // Tapping the segment that is already selected returns here, so the listener only hears
        // about real changes.
        if (index == selectedIndex) return
        selectedIndex = index
        applyState()
        // The index comes from the listener captured in setItems, so it points into the same
        // labels that were stored alongside it.
        onSelected?.invoke(index, items[index])
    }

    private fun applyState() {
        for (i in 0 until childCount) {
            // The cast assumes only setItems adds children. A child of another type would throw
            // here.
            val segment = getChildAt(i) as TextView
            val on = i == selectedIndex
            segment.isSelected = on
            segment.setBackgroundResource(if (on) R.drawable.bg_segment_on else R.drawable.bg_segment_off)
            segment.setTextColor(ContextCompat.getColor(context, if (on) R.color.text_on_brand else R.color.text_secondary))
        }
    }
}
