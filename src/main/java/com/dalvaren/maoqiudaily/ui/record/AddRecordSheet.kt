/*
 * Shows a bottom sheet with one text field and a save button, and writes the entered text to
 * PetMemoStore as a new record. The companion show method opens it under a fixed tag. A tap on
 * save trims the input and rejects blank text with an error on the field. Otherwise it passes the
 * text to PetMemoStore.addRecord, shows a toast and dismisses the sheet.
 */
package com.dalvaren.maoqiudaily.ui.record

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.util.PetMemoStore
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * 添加档案记录弹窗（BottomSheetDialogFragment）
 *
 * 用户在此界面输入猫咪档案的文字记录，保存后交由 PetMemoStore 存储
 * 使用方式：AddRecordSheet.show(supportFragmentManager)
 */
class AddRecordSheet : BottomSheetDialogFragment() {

    companion object {
        private const val TAG = "AddRecordSheet"

        /**
         * 显示弹窗的便捷方法（已显示时不重复添加）
         *
         * @param fragmentManager 用于管理 Fragment 的 FragmentManager
         */
        fun show(fragmentManager: FragmentManager) {
            // Checking the fixed tag stops a second sheet from being added while one with the same
            // tag is already registered in this manager.
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                AddRecordSheet().show(fragmentManager, TAG)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.sheet_add_record, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val etContent: EditText = view.findViewById(R.id.et_record_content)
        val btnSave: View = view.findViewById(R.id.btn_save_record)

        // 监听保存按钮点击：校验输入 → 调用 PetMemoStore 保存 → Toast 提示 → 关闭弹窗
        btnSave.setOnClickListener {
            // Null text becomes an empty string, and trimming means input of only spaces counts as
            // empty and is caught by the check below.
            val content = (etContent.text?.toString() ?: "").trim()
            if (content.isEmpty()) {
                // The error is shown on the field, and the early return keeps the sheet open with
                // the text intact so the user can correct it.
                etContent.error = getString(R.string.records_empty_input_error)
                return@setOnClickListener
            }

            // 调用 PetMemoStore 保存记录
            PetMemoStore.addRecord(content)
            Toast.makeText(requireContext(), R.string.records_saved, Toast.LENGTH_SHORT).show()

            dismiss() // 关闭弹窗
        }
    }
}
