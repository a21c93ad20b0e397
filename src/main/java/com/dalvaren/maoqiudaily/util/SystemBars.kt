/*
 * Lets an activity draw behind transparent system bars, and lets a view pad itself by the size of
 * those bars. enableEdgeToEdge changes the window. applySystemBarInsets records the view's current
 * padding once, installs an insets listener that always adds to that base, then requests an insets
 * pass so the padding applies without waiting. The member extensions only forward. They carry
 * JvmName because an extension on Activity or View would otherwise compile to the same JVM
 * signature as the plain function.
 */
package com.dalvaren.maoqiudaily.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 沉浸式系统栏：内容绘制到状态栏/导航栏之下，再按需把系统栏高度补成 padding。
 *
 * 两种写法等价：`SystemBars.enableEdgeToEdge(activity)`，或在 `with(SystemBars) { ... }` 中
 * 用成员扩展 `activity.enableEdgeToEdge()` / `view.applySystemBarInsets(top = true)`。
 */
object SystemBars {

    /** 关闭 decor 的系统栏适配，系统栏透明。须在 setContentView 之前调用。 */
    fun enableEdgeToEdge(activity: Activity) {
        val window = activity.window
        // false lets content extend under the status and navigation bars. Views then rely on
        // applySystemBarInsets to avoid being covered.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    /**
     * 把系统栏 inset 加到 [view] 的 padding 上（在调用时的 padding 基础上，重复分发不会累加）。
     *
     * @param top 加状态栏高度
     * @param bottom 加导航栏高度
     * @param applyHorizontal 加左右两侧的系统栏宽度（横屏/刘海）
     */
    fun applySystemBarInsets(
        view: View,
        top: Boolean = false,
        bottom: Boolean = false,
        applyHorizontal: Boolean = false
    ) {
        // The padding is read here, outside the listener, so every insets dispatch starts from the
        // same base rather than from the previous result.
        val left = view.paddingLeft
        val topPadding = view.paddingTop
        val right = view.paddingRight
        val bottomPadding = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Example: a base top padding of 16px, a 63px status bar and top true give 79px. A
            // second dispatch gives 79px again, not 142px.
            v.setPadding(
                left + if (applyHorizontal) bars.left else 0,
                topPadding + if (top) bars.top else 0,
                right + if (applyHorizontal) bars.right else 0,
                bottomPadding + if (bottom) bars.bottom else 0
            )
            // The insets are returned as they came, not consumed, so views further down still
            // receive them.
            insets
        }
        // This asks for a fresh insets dispatch, so the listener runs even if the view was already
        // attached when it was installed.
        ViewCompat.requestApplyInsets(view)
    }

    /** 成员扩展写法，同 [enableEdgeToEdge]。 */
    @JvmName("enableEdgeToEdgeOn")
    fun Activity.enableEdgeToEdge() = enableEdgeToEdge(this)

    /** 成员扩展写法，同 [applySystemBarInsets]。 */
    @JvmName("applySystemBarInsetsOn")
    fun View.applySystemBarInsets(top: Boolean = false, bottom: Boolean = false, horizontal: Boolean = false) =
        applySystemBarInsets(this, top, bottom, horizontal)
}
