/*
 * Draws a vertical line of evenly spaced circular nodes. setNodeCount requests a new layout
 * because the measured height depends on the count, while setHollowNodes only redraws. onMeasure
 * asks for 24dp of width and 40dp per node, plus padding. onDraw splits whatever height it
 * actually gets into equal slices, centres one node in each, and joins neighbouring nodes with
 * line segments.
 */
package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.dalvaren.maoqiudaily.R

/**
 * 竖向时间轴：一条竖线上均匀分布 nodeCount 个节点；hollow 时节点为空心圆，否则实心。
 */
class PetTimelineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * A count of 0 draws nothing and measures to the padding height only.
     */
    private var nodeCount = 1
    private var hollow = false

    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.divider)
        // Sizes are in dp scaled by density, so 2dp is 2px at density 1 and 6px at density 3.
        strokeWidth = 2f * density
    }
    private val nodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.brand_primary)
        // The stroke width only shows for hollow nodes, which are drawn in STROKE style.
        strokeWidth = 2f * density
    }

    fun setNodeCount(count: Int) {
        nodeCount = count
        // The measured height is derived from nodeCount, so a layout pass is needed as well as a
        // redraw.
        requestLayout()
        invalidate()
    }

    fun setHollowNodes(hollow: Boolean) {
        this.hollow = hollow
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (24 * density).toInt() + paddingLeft + paddingRight
        val height = (nodeCount * 40 * density).toInt() + paddingTop + paddingBottom
        // resolveSize lets the parent's exact or at-most spec override the wanted size. onDraw
        // then uses the real height, not 40dp per node.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (nodeCount <= 0) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        // Each node sits in the middle of an equal slice of the height.
        val slice = (height - paddingTop - paddingBottom) / nodeCount.toFloat()
        // Example: 200px of content height and 4 nodes give 50px slices, with centres 25, 75, 125
        // and 175px below the top padding.
        val firstY = paddingTop + slice / 2
        val radius = 5f * density
        // The style is set on every draw because one paint serves both node styles.
        nodePaint.style = if (hollow) Paint.Style.STROKE else Paint.Style.FILL
        for (i in 0 until nodeCount) {
            val cy = firstY + slice * i
            // The line joins neighbouring nodes edge to edge, so a hollow node stays empty inside.
            if (i > 0) canvas.drawLine(cx, cy - slice + radius, cx, cy - radius, linePaint)
            canvas.drawCircle(cx, cy, radius, nodePaint)
        }
    }
}
