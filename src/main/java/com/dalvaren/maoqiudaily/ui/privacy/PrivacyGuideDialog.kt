/*
 * Shows a consent dialog that cannot be cancelled, so it ends only through the agree or disagree
 * button, which dismiss it and call onAgreed or onDisagreed. The two link texts open the privacy
 * policy and user agreement pages in WebViewActivity and leave the dialog open. The agree button
 * responds only while the checkbox is ticked.
 */
package com.dalvaren.maoqiudaily.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.ui.webview.WebViewActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object PrivacyGuideDialog {

    fun show(activity: Activity, onAgreed: () -> Unit, onDisagreed: () -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://agreements.example/agreement/APP_ID/privacy",
                activity.getString(R.string.privacy_policy_title)
            )
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            WebViewActivity.start(
                activity,
                "https://agreements.example/agreement/APP_ID/user",
                activity.getString(R.string.user_agreement_title)
            )
        }

        // The checked-change listener fires only on changes, so the agree button's state before
        // the first tick comes from the layout.
        val checkBox = view.findViewById<CheckBox>(R.id.cb_agree)
        val agreeButton = view.findViewById<Button>(R.id.btn_agree)
        // The agree button is only usable while the checkbox is ticked
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            agreeButton.isEnabled = isChecked
        }

        // setCancelable(false) blocks back presses and outside taps, so the only way out is
        // through one of the two buttons.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        // Dismissing first means the dialog is already closing when the callback runs, even if the
        // callback finishes the activity or opens another screen.
        agreeButton.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<Button>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        // The dialog is shown only after all listeners are attached, so no tap can reach an
        // unwired control.
        dialog.show()
    }
}
