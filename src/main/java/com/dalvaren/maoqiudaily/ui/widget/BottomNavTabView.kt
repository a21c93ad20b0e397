package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.dalvaren.maoqiudaily.R

/**
 * 底部导航的一个 tab：图标在上、文字在下。选中（isSelected）时图标与文字为 tab_selected，
 * 否则为 tab_unselected。
 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val icon = ImageView(context)
    private val label = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        val iconSize = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        addView(icon, LayoutParams(iconSize, iconSize))
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        label.gravity = Gravity.CENTER
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        applyState()
    }

    fun bind(@DrawableRes iconRes: Int, text: String) {
        icon.setImageResource(iconRes)
        label.text = text
        contentDescription = text
        applyState()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyState()
    }

    private fun applyState() {
        val color = ContextCompat.getColor(context, if (isSelected) R.color.tab_selected else R.color.tab_unselected)
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(color))
        label.setTextColor(color)
    }
}
