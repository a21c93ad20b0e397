package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.dalvaren.maoqiudaily.R
import java.util.Locale
import kotlin.math.min

/**
 * 环形进度：灰色底环 + 从 12 点顺时针的进度弧，中间数值与标签。
 * 倒计时形态按剩余/总时长画弧，中间显示剩余 mm:ss（满 1 小时为 h:mm:ss）。
 */
class PetRingProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress = 0f
    private var value = ""
    private var label = ""

    private val density = resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f * density
        color = ContextCompat.getColor(context, R.color.divider)
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 8f * density
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.brand_primary)
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics)
        isFakeBoldText = true
        color = ContextCompat.getColor(context, R.color.text_primary)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }
    private val oval = RectF()

    /** progress ∈ 0..1。 */
    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    fun setCenterText(value: String, label: String) {
        this.value = value
        this.label = label
        invalidate()
    }

    /** 倒计时：弧长 = 剩余 / 总时长（总时长不大于 0 时为 0），中间显示剩余时间。 */
    fun setCountdownMillis(remainingMillis: Long, totalMillis: Long) {
        val remaining = remainingMillis.coerceAtLeast(0L)
        progress = if (totalMillis > 0L) (remaining.toFloat() / totalMillis).coerceIn(0f, 1f) else 0f
        val seconds = (remaining + 999) / 1000
        value = if (seconds >= 3600) {
            String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        } else {
            String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = resources.getDimensionPixelSize(R.dimen.screen_ring_size)
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        val radius = min(w, h) / 2f - trackPaint.strokeWidth
        if (radius <= 0f) return
        val cx = paddingLeft + w / 2f
        val cy = paddingTop + h / 2f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawCircle(cx, cy, radius, trackPaint)
        if (progress > 0f) canvas.drawArc(oval, -90f, 360f * progress, false, arcPaint)
        if (label.isEmpty()) {
            canvas.drawText(value, cx, cy - (valuePaint.descent() + valuePaint.ascent()) / 2, valuePaint)
        } else {
            canvas.drawText(value, cx, cy, valuePaint)
            canvas.drawText(label, cx, cy - labelPaint.ascent() + 2f * density, labelPaint)
        }
    }
}
