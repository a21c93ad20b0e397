package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.dalvaren.maoqiudaily.R

/**
 * 折线图：主序列（brand_primary）与可选副序列（brand_secondary）共用时间轴与数值轴，
 * 点按 x 排序连线，每个点画小圆点。无数据时只画底线。
 */
class PetLineChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** x 为时间（ms），y 为数值。 */
    data class Point(val x: Long, val y: Float)

    private var primary: List<Point> = emptyList()
    private var secondary: List<Point> = emptyList()

    private val density = resources.displayMetrics.density
    private val primaryColor = ContextCompat.getColor(context, R.color.brand_primary)
    private val secondaryColor = ContextCompat.getColor(context, R.color.brand_secondary)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        strokeJoin = Paint.Join.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.divider)
        strokeWidth = 1f * density
    }

    fun setData(points: List<Point>) {
        primary = points.sortedBy { it.x }
        invalidate()
    }

    fun setSecondaryData(points: List<Point>) {
        secondary = points.sortedBy { it.x }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = resolveSize(resources.getDimensionPixelSize(R.dimen.screen_chart_height), heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = 6f * density
        val left = paddingLeft + pad
        val right = width - paddingRight - pad
        val top = paddingTop + pad
        val bottom = height - paddingBottom - pad
        canvas.drawLine(left, bottom, right, bottom, axisPaint)
        val all = primary + secondary
        if (all.isEmpty()) return
        val minX = all.minOf { it.x }
        val maxX = all.maxOf { it.x }
        val minY = all.minOf { it.y }
        val maxY = all.maxOf { it.y }
        // A single x or a flat series is drawn in the middle instead of dividing by zero.
        fun px(x: Long) = if (maxX == minX) (left + right) / 2 else left + (right - left) * (x - minX) / (maxX - minX).toFloat()
        fun py(y: Float) = if (maxY == minY) (top + bottom) / 2 else bottom - (bottom - top) * (y - minY) / (maxY - minY)
        fun drawSeries(points: List<Point>, color: Int) {
            if (points.isEmpty()) return
            linePaint.color = color
            dotPaint.color = color
            val path = Path()
            points.forEachIndexed { i, p ->
                if (i == 0) path.moveTo(px(p.x), py(p.y)) else path.lineTo(px(p.x), py(p.y))
            }
            canvas.drawPath(path, linePaint)
            points.forEach { canvas.drawCircle(px(it.x), py(it.y), 3f * density, dotPaint) }
        }
        drawSeries(secondary, secondaryColor)
        drawSeries(primary, primaryColor)
    }
}
