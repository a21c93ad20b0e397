package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dalvaren.maoqiudaily.R

/**
 * 空状态：插图 + 标题 + 说明 + 行动按钮（布局 item_empty_state）。
 * 没有设置行动回调时按钮隐藏。
 */
class PetEmptyStateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val art: ImageView
    private val title: TextView
    private val desc: TextView
    private val action: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.item_empty_state, this, true)
        art = findViewById(R.id.iv_empty_art)
        title = findViewById(R.id.tv_empty_title)
        desc = findViewById(R.id.tv_empty_desc)
        action = findViewById(R.id.btn_empty_action)
    }

    fun bind(@DrawableRes artRes: Int, @StringRes titleRes: Int, @StringRes descRes: Int, @StringRes actionRes: Int) {
        art.setImageResource(artRes)
        title.setText(titleRes)
        desc.setText(descRes)
        action.setText(actionRes)
    }

    fun setOnActionClick(onAction: (() -> Unit)?) {
        if (onAction == null) action.setOnClickListener(null) else action.setOnClickListener { onAction() }
        action.visibility = if (onAction != null) View.VISIBLE else View.GONE
    }
}
