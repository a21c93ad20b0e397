package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.dalvaren.maoqiudaily.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 打卡热力图：最近 [DAYS] 天（含今天）排成 7 列的方格，从左上最早一天到右下今天。
 * 方格左对齐，格子颜色随当天次数 / maxCount 从浅到 brand_primary 加深，0 次为 divider 灰。
 */
class PetHeatmapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var counts: Map<String, Int> = emptyMap()
    private var maxCount = 0

    private val density = resources.displayMetrics.density
    private val emptyColor = ContextCompat.getColor(context, R.color.divider)
    private val fullColor = ContextCompat.getColor(context, R.color.brand_primary)
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val cell = RectF()
    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)

    /** counts：日 id（yyyyMMdd）→ 次数；maxCount 为最深色对应的次数。 */
    fun setCounts(counts: Map<String, Int>, maxCount: Int) {
        this.counts = counts
        this.maxCount = maxCount
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        setMeasuredDimension(width, resolveSize(cellSize(width).toInt() * ROWS + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = cellSize(width)
        val gap = 3f * density
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -(DAYS - 1)) }
        for (i in 0 until DAYS) {
            val count = counts[dayFormat.format(day.time)] ?: 0
            cellPaint.color = if (count <= 0 || maxCount <= 0) {
                emptyColor
            } else {
                ColorUtils.blendARGB(emptyColor, fullColor, 0.3f + 0.7f * (count.toFloat() / maxCount).coerceAtMost(1f))
            }
            val left = paddingLeft + (i % COLUMNS) * size
            val top = paddingTop + (i / COLUMNS) * size
            cell.set(left + gap / 2, top + gap / 2, left + size - gap / 2, top + size - gap / 2)
            canvas.drawRoundRect(cell, gap, gap, cellPaint)
            day.add(Calendar.DAY_OF_YEAR, 1)
        }
    }

    /** 方格边长：按宽度均分 7 列，最大 [MAX_CELL_DP]。 */
    private fun cellSize(width: Int): Float =
        ((width - paddingLeft - paddingRight) / COLUMNS.toFloat()).coerceAtMost(MAX_CELL_DP * density)

    private companion object {
        const val MAX_CELL_DP = 28f
        const val COLUMNS = 7
        const val ROWS = 4
        const val DAYS = COLUMNS * ROWS
    }
}
