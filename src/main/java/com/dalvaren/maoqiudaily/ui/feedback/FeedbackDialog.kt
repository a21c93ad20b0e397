/*
 * Shows a bottom sheet where the user types feedback and an optional contact, then submits them
 * through FeedbackRepository. onViewCreated finds the three views and wires the button to
 * submit(). submit() validates the text, disables the button, and launches a coroutine that waits
 * for the repository result before updating the UI. clientRequestId is kept across attempts and
 * cleared only on success. show() uses the fragment tag so that only one sheet opens at a time.
 */
package com.dalvaren.maoqiudaily.ui.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.FeedbackRepository
import com.dalvaren.maoqiudaily.net.api.FeedbackRequest
import com.dalvaren.maoqiudaily.net.base.BusinessResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.UUID
import kotlinx.coroutines.launch

class FeedbackDialog : BottomSheetDialogFragment() {
    private val repository = FeedbackRepository()
    /**
     * Starts as null for each new fragment instance, so reopening the sheet after it is dismissed
     * always starts a fresh id.
     */
    private var clientRequestId: String? = null
    private lateinit var submitButton: TextView
    private lateinit var contentInput: EditText
    private lateinit var contactInput: EditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_feedback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contentInput = view.findViewById(R.id.et_feedback_content)
        contactInput = view.findViewById(R.id.et_feedback_contact)
        submitButton = view.findViewById(R.id.btn_submit_feedback)
        submitButton.setOnClickListener { submit() }
    }

    /**
     * Validation runs before an id is created or the button changes, so rejected input leaves the
     * button enabled and no id allocated.
     */
    private fun submit() {
        // The trimmed text is both checked and sent. For example, "  hi  " becomes "hi", and input
        // that is only whitespace becomes empty and is rejected.
        val content = contentInput.text?.toString().orEmpty().trim()
        if (content.isEmpty()) {
            contentInput.error = getString(R.string.feedback_empty_error)
            return
        }
        // Length counts UTF-16 chars after trimming: exactly 2000 passes and 2001 is rejected.
        if (content.length > MAX_CONTENT_LENGTH) {
            contentInput.error = getString(R.string.feedback_too_long_error)
            return
        }
        // The same request id is reused until a submission succeeds
        val requestId = clientRequestId ?: UUID.randomUUID().toString().also { clientRequestId = it }
        // A blank contact is sent as null rather than as an empty string.
        val contact = contactInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
        // Disabling the button before launching stops a second tap from starting a parallel
        // submission while the first one is pending.
        submitButton.isEnabled = false
        submitButton.text = getString(R.string.feedback_submitting)
        lifecycleScope.launch {
            val result = repository.submit(
                FeedbackRequest(
                    clientRequestId = requestId,
                    content = content,
                    contact = contact,
                    appName = "毛球日常记",
                    packageName = "com.dalvaren.maoqiudaily",
                    versionCode = 100
                )
            )
            // The button is restored before branching on the outcome, so after a failure it is
            // ready for an immediate retry.
            submitButton.isEnabled = true
            submitButton.text = getString(R.string.feedback_submit)
            when (result) {
                is BusinessResult.Success -> {
                    // Clearing the id makes any later submission from this instance count as new
                    // feedback.
                    clientRequestId = null
                    Toast.makeText(requireContext(), R.string.feedback_success, Toast.LENGTH_SHORT).show()
                    dismiss()
                }
                is BusinessResult.Failure -> {
                    // Shows the message from the result when it is non-blank, and the generic
                    // failure string otherwise.
                    Toast.makeText(
                        requireContext(),
                        result.message.ifBlank { getString(R.string.feedback_failed) },
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    companion object {
        private const val TAG = "FeedbackDialog"
        private const val MAX_CONTENT_LENGTH = 2000

        /**
         * If a fragment with this tag is already attached, nothing is created, so a double tap on
         * the entry point opens only one sheet.
         */
        fun show(fragmentManager: FragmentManager) {
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                FeedbackDialog().show(fragmentManager, TAG)
            }
        }
    }
}
