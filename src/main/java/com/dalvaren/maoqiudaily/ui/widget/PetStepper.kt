/*
 * Edits a number with minus and plus buttons on either side of a text that shows the value and its
 * unit. Clicks go through setValue, which clamps to min..max, rounds to the current decimals and
 * calls the listener only if the stored value changed. render then rewrites the text and enables
 * each button only while there is room to move in its direction. The bound, decimals and unit
 * setters re-render but do not re-clamp the current value, so callers should set them before
 * calling setValue.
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
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * 数值步进器：「−  数值+单位  +」。加减按 step 走，值始终在 min..max 内，按 decimals 位小数显示。
 */
class PetStepper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var min = 0f
    private var max = 100f
    private var step = 1f
    private var decimals = 1
    private var unit = ""
    /**
     * Starts at 0 and is changed only by setValue.
     */
    private var value = 0f
    private var onValueChanged: ((Float) -> Unit)? = null

    /**
     * Built in property initializers before init runs. init then adds the three views in the order
     * minus, value, plus.
     */
    private val minus = button("−")
    private val valueText = TextView(context)
    private val plus = button("+")

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        valueText.gravity = Gravity.CENTER
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        valueText.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        val touch = resources.getDimensionPixelSize(R.dimen.min_touch_target)
        addView(minus, LayoutParams(touch, touch))
        addView(valueText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(plus, LayoutParams(touch, touch))
        // Clicks pass value ± step to setValue, so a step past a bound lands on the bound. For
        // example, with max 10 and step 3, the value 9 goes to 10.
        minus.setOnClickListener { setValue(value - step) }
        plus.setOnClickListener { setValue(value + step) }
        render()
    }

    /**
     * Changing a bound only re-renders. A value that is now outside the range stays until the next
     * setValue, and render enables or disables the buttons against the new bound.
     */
    fun setMinValue(min: Float) {
        this.min = min
        render()
    }

    fun setMaxValue(max: Float) {
        this.max = max
        render()
    }

    /**
     * No render here, because the step only matters on the next click.
     */
    fun setStep(step: Float) {
        this.step = step
    }

    fun setDecimals(decimals: Int) {
        this.decimals = decimals.coerceAtLeast(0)
        render()
    }

    fun setUnit(unit: String) {
        this.unit = unit
        render()
    }

    fun setOnValueChanged(listener: ((Float) -> Unit)?) {
        onValueChanged = listener
    }

    fun getValue(): Float = value

    /** 设值（夹在 min..max 内并按 decimals 取整）；值有变化时回调。 */
    fun setValue(newValue: Float) {
        val scale = 10.0.pow(decimals)
        // Example with decimals 1: the scale is 10, so 3.46 becomes 34.6, rounds to 35 and divides
        // back to 3.5.
        val rounded = ((newValue.coerceIn(min, max) * scale).roundToLong() / scale).toFloat()
        // The comparison happens after rounding. A request such as 3.52 while 3.5 is stored
        // re-renders but does not call the listener.
        val changed = rounded != value
        value = rounded
        render()
        if (changed) onValueChanged?.invoke(value)
    }

    private fun render() {
        // Locale.US keeps the decimal mark a dot. With decimals 0 the pattern is "%.0f", so 4.0
        // prints as "4", with the unit appended directly.
        valueText.text = String.format(Locale.US, "%.${decimals}f", value) + unit
        // Each button is disabled exactly at its bound. The 0.4 alpha below gives that disabled
        // state a visible cue.
        minus.isEnabled = value > min
        plus.isEnabled = value < max
        minus.alpha = if (minus.isEnabled) 1f else 0.4f
        plus.alpha = if (plus.isEnabled) 1f else 0.4f
    }

    private fun button(symbol: String) = TextView(context).apply {
        text = symbol
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        setTextColor(ContextCompat.getColor(context, R.color.brand_primary))
    }
}
