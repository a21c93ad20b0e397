package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.dalvaren.maoqiudaily.R

/**
 * 页面主操作按钮（布局 view_pet_fab：图标 + 文字）。
 */
class PetFabButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = resources.getDimensionPixelSize(R.dimen.min_touch_target)
        val padding = resources.getDimensionPixelSize(R.dimen.page_padding)
        setPadding(padding, 0, padding, 0)
        setBackgroundResource(R.drawable.bg_primary_button)
        isClickable = true
        LayoutInflater.from(context).inflate(R.layout.view_pet_fab, this, true)
    }

    fun setOnActionClick(onClick: () -> Unit) {
        setOnClickListener { onClick() }
    }
}
