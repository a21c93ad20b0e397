/*
 * Shows a wrapping group of checkable chips, one per tag, and reports toggles made by the user.
 * setTags rebuilds the chips and applies a selection. setSelected sets the check states, first
 * adding chips for selected tags that are not shown yet. selectedTags reads back the checked texts
 * in child order. The updating flag is raised around code-driven check changes, so the shared
 * checked-change listener stays silent for them.
 */
package com.dalvaren.maoqiudaily.ui.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * 可多选的标签流：每个标签一个可勾选的 Chip，自动换行；点按切换选中。
 */
class PetTagFlowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ChipGroup(context, attrs) {

    private var onTagToggled: (() -> Unit)? = null
    /** 代码设置选中状态时不回调，只有点按才回调。 */
    private var updating = false

    /** 重建标签；selected 中的标签为选中。 */
    fun setTags(tags: List<String>, selected: Set<String> = emptySet()) {
        removeAllViews()
        tags.forEach { addTag(it) }
        setSelected(selected)
    }

    /** 只选中给定标签；不在流中的标签追加后选中，避免丢失。 */
    fun setSelected(tags: Set<String>) {
        updating = true
        // Example: with chips A and B and the selection {B, C}, a C chip is appended, then A ends
        // unchecked and B and C checked.
        tags.filter { tag -> chips().none { it.text.toString() == tag } }.forEach { addTag(it) }
        // Chips are matched by their text, so two chips with the same text always get the same
        // state here.
        chips().forEach { it.isChecked = it.text.toString() in tags }
        updating = false
    }

    /** 已选标签，按显示顺序。 */
    fun selectedTags(): List<String> = chips().filter { it.isChecked }.map { it.text.toString() }

    fun setOnTagToggled(listener: () -> Unit) {
        onTagToggled = listener
    }

    private fun addTag(tag: String) {
        val chip = Chip(context).apply {
            text = tag
            isCheckable = true
            isCheckedIconVisible = true
            // Each chip gets its own listener. Because updating is true during setSelected, only
            // taps reach onTagToggled. The listener receives no arguments, so it reads the state
            // back through selectedTags.
            setOnCheckedChangeListener { _, _ -> if (!updating) onTagToggled?.invoke() }
        }
        addView(chip)
    }

    /**
     * mapNotNull with a safe cast skips any child that is not a Chip.
     */
    private fun chips(): List<Chip> = (0 until childCount).mapNotNull { getChildAt(it) as? Chip }
}
