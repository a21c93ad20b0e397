/*
 * Builds two kinds of bottom-sheet dialog, a text-input form and a yes/no confirmation, each
 * inflated from its own layout. Every call creates a fresh BottomSheetDialog, wires its buttons
 * and shows it, so nothing is shared between calls. The form adds one outlined input per Field to
 * a container in list order. On confirm it collects the trimmed texts in that same order,
 * dismisses the sheet, then hands the list to the callback. Cancel only dismisses, and the
 * callback is not called.
 */
package com.dalvaren.maoqiudaily.ui.common

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvaren.maoqiudaily.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout

/** 轻量输入表单与确认弹窗 */
object PetSheets {

    /**
     * One input row of the form; an empty preset leaves the field blank and shows only the hint.
     */
    data class Field(
        val hint: String,
        /** 传给 EditText 的 inputType */
        val inputType: Int = InputType.TYPE_CLASS_TEXT,
        val preset: String = ""
    )

    fun form(
        context: Context,
        title: String,
        confirmLabel: String,
        fields: List<Field>,
        onConfirm: (List<String>) -> Unit
    ) {
        val dialog = BottomSheetDialog(context)
        val view =
            LayoutInflater.from(context).inflate(R.layout.sheet_local_form, null, false)
        view.findViewById<TextView>(R.id.tv_sheet_title).text = title
        val container = view.findViewById<LinearLayout>(R.id.ll_sheet_fields)
        /**
         * Clears anything the layout already holds in the container, so only the generated fields
         * remain and the index of each input matches its Field.
         */
        container.removeAllViews()
        /**
         * The map returns the EditTexts in the same order as fields, so onConfirm's value at index
         * i belongs to fields[i].
         */
        val inputs = fields.map { field ->
            val layout = TextInputLayout(
                context,
                null,
                com.google.android.material.R.attr.textInputOutlinedStyle
            )
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Converts 12dp to pixels, truncating; for example, density 2.75 gives 33px of gap
            // below each field.
            params.bottomMargin = (12 * context.resources.displayMetrics.density).toInt()
            layout.layoutParams = params
            layout.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            layout.hint = field.hint
            val edit = EditText(layout.context)
            edit.inputType = field.inputType
            // 48dp minimum height, converted to pixels the same way as the margin above.
            edit.minHeight = (48 * context.resources.displayMetrics.density).toInt()
            if (field.preset.isNotEmpty()) {
                edit.setText(field.preset)
            }
            layout.addView(edit)
            container.addView(layout)
            edit
        }
        view.findViewById<View>(R.id.btn_sheet_cancel).setOnClickListener { dialog.dismiss() }
        val confirmView = view.findViewById<View>(R.id.btn_sheet_confirm)
        /**
         * The label is applied only when the confirm view is a TextView; for any other view type
         * the click handling below still works.
         */
        if (confirmView is TextView) {
            confirmView.text = confirmLabel
        }
        confirmView.setOnClickListener {
            // Null text becomes an empty string and surrounding spaces are trimmed, so the list
            // always has one non-null entry per field.
            val values = inputs.map { it.text?.toString()?.trim().orEmpty() }
            // The sheet closes before onConfirm runs, so the callback never sees the form still on
            // screen.
            dialog.dismiss()
            onConfirm(values)
        }
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Same flow as form without inputs: cancel only dismisses, and onConfirm runs after the sheet
     * is dismissed.
     */
    fun confirm(
        context: Context,
        title: String,
        message: String,
        confirmLabel: String,
        onConfirm: () -> Unit
    ) {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.sheet_confirm, null, false)
        view.findViewById<TextView>(R.id.tv_confirm_title).text = title
        view.findViewById<TextView>(R.id.tv_confirm_message).text = message
        view.findViewById<View>(R.id.btn_confirm_cancel).setOnClickListener { dialog.dismiss() }
        val okView = view.findViewById<View>(R.id.btn_confirm_ok)
        if (okView is TextView) {
            okView.text = confirmLabel
        }
        okView.setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        dialog.setContentView(view)
        dialog.show()
    }
}
