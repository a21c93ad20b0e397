/*
 * Records one training session for the pet whose id arrives in the launch intent, and saves it as
 * a TrainingLog. Preset skill chips fill the skill field, a stepper picks the minutes, and three
 * tier cards set the tier field, which refreshTier mirrors in their backgrounds. Tapping save
 * reads every input at that moment, disables the button and hands the write to PetGateway.persist.
 * When that completes, the activity returns RESULT_OK and closes. Callers build the launch intent
 * with the companion's intent function.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.TrainingLog
import com.dalvaren.maoqiudaily.ui.widget.PetStepper
import com.dalvaren.maoqiudaily.util.PetDailyStore
import com.dalvaren.maoqiudaily.util.PetGateway
import com.dalvaren.maoqiudaily.util.PetLocalAnalytics
import com.dalvaren.maoqiudaily.util.SystemBars
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import java.util.UUID

class TrainingFormActivity : AppCompatActivity() {

    // 0 = partial, 1 = ok, 2 = great
    private var tier = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_training_form)
        SystemBars.applySystemBarInsets(findViewById<View>(android.R.id.content), true, true, true)
        // A missing extra becomes an empty string, so the save click does nothing, because blank
        // ids are rejected there.
        val babyId = intent.getStringExtra(EXTRA_BABY_ID).orEmpty()

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        val etSkill = findViewById<TextInputEditText>(R.id.et_train_skill)
        val cgSkills = findViewById<ChipGroup>(R.id.cg_train_skills)
        // Checking a chip copies its label into etSkill, and the user can still type a custom
        // skill over it.
        bindSkillChips(cgSkills, etSkill)

        val stepDuration = findViewById<PetStepper>(R.id.step_train_duration)
        // The range is 5 to 120 minutes in steps of 5, with no decimals, starting at 15, so the
        // value read at save time is a whole number of minutes.
        stepDuration.setMinValue(5f)
        stepDuration.setMaxValue(120f)
        stepDuration.setStep(5f)
        stepDuration.setDecimals(0)
        stepDuration.setUnit(getString(R.string.yy_train_duration_unit))
        stepDuration.setValue(15f)

        val tvPartial = findViewById<TextView>(R.id.card_tier_partial)
        val tvOk = findViewById<TextView>(R.id.card_tier_ok)
        val tvGreat = findViewById<TextView>(R.id.card_tier_great)
        // This paints the starting selection (tier 1, ok) before any card is clicked.
        refreshTier(tvPartial, tvOk, tvGreat)
        // Each card click sets tier and then repaints all three cards, so only the clicked card
        // looks selected.
        tvPartial.setOnClickListener {
            tier = 0
            refreshTier(tvPartial, tvOk, tvGreat)
        }
        tvOk.setOnClickListener {
            tier = 1
            refreshTier(tvPartial, tvOk, tvGreat)
        }
        tvGreat.setOnClickListener {
            tier = 2
            refreshTier(tvPartial, tvOk, tvGreat)
        }

        // The skill, minutes, note and tier are read when save is tapped, not when the screen is
        // built.
        findViewById<MaterialButton>(R.id.btn_train_save).setOnClickListener { btn ->
            if (babyId.isBlank()) return@setOnClickListener
            val skillName = etSkill.text?.toString()?.trim().orEmpty()
            // toInt drops any fraction, for example 15f becomes 15.
            val minutes = stepDuration.getValue().toInt()
            val note = findViewById<TextInputEditText>(R.id.et_train_note).text?.toString()?.trim().orEmpty()
            // success is true for ok and great only. note joins the label and the typed note, e.g.
            // "Great · sat on cue", or just "Great" when the note is blank.
            val tierLabel = when (tier) {
                // Tier 0 gives the partial label and 2 gives great, while any other value,
                // including 1, falls to the ok label.
                0 -> getString(R.string.yy_train_tier_partial)
                2 -> getString(R.string.yy_train_tier_great)
                else -> getString(R.string.yy_train_tier_ok)
            }
            // Without this, a second tap while the write runs would add another log with a fresh
            // UUID.
            btn.isEnabled = false
            // The day key is taken at tap time, while createdAt reads the clock again inside
            // block. In that block a blank skill falls back to the yy_ck_train_add string, and
            // durationMin is held at 1 or more.
            val dateKey = PetLocalAnalytics.dayKey(System.currentTimeMillis())
            // onComplete goes through runOnUiThread, so the toast and finish run on the main thread
            // whichever thread PetGateway calls back on.
            PetGateway.persist(
                block = {
                    PetDailyStore.addTrainingLog(
                        TrainingLog(
                            id = UUID.randomUUID().toString(),
                            babyId = babyId,
                            skill = skillName.ifBlank { getString(R.string.yy_ck_train_add) },
                            durationMin = minutes.coerceAtLeast(1),
                            success = tier >= 1,
                            note = listOf(tierLabel, note).filter { it.isNotBlank() }.joinToString(" · "),
                            day = dateKey,
                            createdAt = System.currentTimeMillis(),
                        ),
                    )
                },
                onComplete = {
                    runOnUiThread {
                        Toast.makeText(this, R.string.yy_train_saved, Toast.LENGTH_SHORT).show()
                        // The result is set before finish so the caller receives RESULT_OK.
                        setResult(RESULT_OK)
                        finish()
                    }
                },
            )
        }
    }

    /**
     * Compares tier against 0, 1 and 2, so exactly one card gets the selected background whenever
     * tier is in that range.
     */
    private fun refreshTier(tvPartial: TextView, tvOk: TextView, tvGreat: TextView) {
        tvPartial.setBackgroundResource(if (tier == 0) R.drawable.bg_tier_card_selected else R.drawable.bg_tier_card)
        tvOk.setBackgroundResource(if (tier == 1) R.drawable.bg_tier_card_selected else R.drawable.bg_tier_card)
        tvGreat.setBackgroundResource(if (tier == 2) R.drawable.bg_tier_card_selected else R.drawable.bg_tier_card)
    }

    private fun bindSkillChips(group: ChipGroup, etSkill: TextInputEditText) {
        // Each pair holds a string resource id and its text, but the loop below uses only the
        // text.
        val presets = listOf(
            R.string.yy_train_skill_recall to getString(R.string.yy_train_skill_recall),
            R.string.yy_train_skill_heel to getString(R.string.yy_train_skill_heel),
            R.string.yy_train_skill_sit to getString(R.string.yy_train_skill_sit),
            R.string.yy_train_skill_stay to getString(R.string.yy_train_skill_stay),
            R.string.yy_train_skill_leave_it to getString(R.string.yy_train_skill_leave_it),
        )
        presets.forEach { (_, label) ->
            val chip = Chip(this).apply {
                text = label
                isCheckable = true
                // Unchecking a chip leaves the field's text as it is, and checking another chip
                // overwrites it.
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) etSkill.setText(label)
                }
            }
            group.addView(chip)
        }
    }

    companion object {
        private const val EXTRA_BABY_ID = "baby_id"

        /**
         * Builds the launch intent that carries babyId under EXTRA_BABY_ID, the key onCreate reads
         * back.
         */
        fun intent(context: Context, babyId: String): Intent =
            Intent(context, TrainingFormActivity::class.java).putExtra(EXTRA_BABY_ID, babyId)
    }
}
