/*
 * Collects behavior type, scene, handling and trend text and saves them as one behavior diary
 * record for the pet id carried in the launching intent. The save runs through PetGateway.persist;
 * its onComplete callback shows a toast, returns RESULT_OK and closes the screen. Callers build
 * the launching intent with the companion's intent(), which stores the id under EXTRA_BABY_ID. If
 * that id is blank, the save button does nothing.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.PetRecord
import com.dalvaren.maoqiudaily.util.PetGateway
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.SystemBars
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID

class BehaviorFormActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_behavior_form)
        SystemBars.applySystemBarInsets(findViewById<View>(android.R.id.content), true, true, true)

        // A missing extra becomes an empty string, which the save handler treats as "no pet" and
        // ignores.
        val babyId = intent.getStringExtra(EXTRA_BABY_ID).orEmpty()
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val btnSave = findViewById<MaterialButton>(R.id.btn_behavior_save)
        btnSave.setOnClickListener {
            // This check runs before any field is read or the button is disabled, so with no id
            // the button stays enabled and nothing is written.
            if (babyId.isBlank()) return@setOnClickListener
            val type = findViewById<TextInputEditText>(R.id.et_behavior_type).text?.toString().orEmpty().trim()
            val scene = findViewById<TextInputEditText>(R.id.et_behavior_scene).text?.toString().orEmpty().trim()
            val handle = findViewById<TextInputEditText>(R.id.et_behavior_handle).text?.toString().orEmpty().trim()
            val trend = findViewById<TextInputEditText>(R.id.et_behavior_trend).text?.toString().orEmpty().trim()
            // The button is disabled before the write starts so repeated taps don't add more
            // records; the activity finishes on completion, so nothing here enables it again.
            btnSave.isEnabled = false
            PetGateway.persist(block = {
                val reaction = buildList {
                    if (scene.isNotBlank()) add(scene)
                    if (handle.isNotBlank()) add(handle)
                }.joinToString(" · ")
                PetProfileStore.addRecord(
                    PetRecord(
                        UUID.randomUUID().toString(),
                        babyId,
                        "DIARY",
                        "BEHAVIOR",
                        System.currentTimeMillis(),
                        type.ifBlank { getString(R.string.yy_diary_behavior_title) },
                        reaction,
                        "NORMAL",
                        buildList { if (trend.isNotBlank()) add(trend) },
                        emptyList(),
                        "",
                        emptyMap(),
                        false,
                    ),
                )
            }, onComplete = {
                runOnUiThread {
                    // Wrapped in runOnUiThread so the toast, result and finish run on the main
                    // thread whichever thread calls onComplete.
                    Toast.makeText(this, R.string.yy_behavior_saved, Toast.LENGTH_SHORT).show()
                    // RESULT_OK tells the launching screen that a record was added.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
        }
    }

    companion object {
        private const val EXTRA_BABY_ID = "baby_id"

        /**
         * Building the intent here keeps the extra's key private and the same as the one onCreate
         * reads.
         */
        fun intent(context: Context, babyId: String): Intent =
            Intent(context, BehaviorFormActivity::class.java).putExtra(EXTRA_BABY_ID, babyId)
    }
}
