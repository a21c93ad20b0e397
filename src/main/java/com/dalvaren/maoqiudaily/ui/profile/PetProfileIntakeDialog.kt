/*
 * Runs a step-by-step pet profile questionnaire in a full-screen dialog that cannot be cancelled,
 * and keeps the answers in a serializable draft that survives recreation through the saved-state
 * bundle. Each render hides every choice container, shows the one for the current step, brings up
 * the text field when the selected choice needs typed input, and sets the Next button. Tapping a
 * plain choice advances after 200 ms, while typed input waits for Next, which copies the field
 * into the draft and validates it. On the last step the draft is merged into the stored profile
 * and saved; Later marks the intake deferred instead.
 */
package com.dalvaren.maoqiudaily.ui.profile

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.util.PetIntakePrefs
import com.dalvaren.maoqiudaily.util.PetMemoStore
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.PetSyncManager
import java.io.Serializable
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * 首次资料采集：Polaroid 胶片式对话框。
 */
class PetProfileIntakeDialog : DialogFragment() {

    /**
     * Mutable draft of all answers. Each *ChoiceId holds the id of the IntakeQuiz choice picked
     * for a step, and an empty id means that step has no pick yet. name, breedCustom, birthdayMs,
     * weightKg and the personality fields hold the values written on save. species starts as "dog"
     * so choice lists can be built before the species step is answered. It is Serializable so the
     * whole draft fits in the instance-state bundle.
     */
    private data class IntakeDraft(
        var name: String = "",
        var nameChoiceId: String = "",
        var species: String = "dog",
        var speciesChoiceId: String = "",
        var breedChoiceId: String = "",
        var breedCustom: String = "",
        var gender: Int = 0,
        var genderChoiceId: String = "",
        var ageChoiceId: String = "",
        var birthdayMs: Long = 0L,
        var weightChoiceId: String = "",
        var weightKg: Float = 0f,
        var personalityTags: MutableList<String> = mutableListOf(),
        var personalityCustom: String = "",
        var personalityCustomChoice: Boolean = false
    ) : Serializable

    /**
     * Step order comes from IntakeQuiz. stepIndex indexes into it and is only ever increased here,
     * by goNext.
     */
    private val steps = IntakeQuiz.steps
    private var stepIndex = 0
    private var answers = IntakeDraft()
    /**
     * When true, the species step is drawn as a grid of tiles; otherwise it uses stacked rows like
     * the other steps.
     */
    private var usePolaroidSpeciesGrid = false

    /**
     * These views are bound in onViewCreated, so renderStep and the bind methods must not run
     * before that.
     */
    private lateinit var filmDots: LinearLayout
    private lateinit var stepLabel: TextView
    private lateinit var qTitle: TextView
    private lateinit var qSub: TextView
    private lateinit var choicesRow: LinearLayout
    private lateinit var choicesScroll: View
    private lateinit var speciesGrid: GridLayout
    private lateinit var choicesStack: LinearLayout
    private lateinit var customField: EditText
    private lateinit var nextButton: TextView
    private lateinit var laterButton: TextView
    private lateinit var dialogTitle: TextView
    private lateinit var dialogMessage: TextView
    private lateinit var headerImage: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the shared IntakeQuiz mode before any rendering. renderStep, syncCustomFromField,
        // isAnswered, onNextClicked and saveAndDismiss all branch on it, and in WEIGHT mode the
        // PERSONALITY step collects weight.
        IntakeQuiz.lastKind = IntakeQuiz.LastKind.WEIGHT
        // Back presses and outside touches do not close the dialog; only a save or Later dismisses
        // it.
        isCancelable = false
        // The step index and the answers so far are restored. A new dialog seeds its answers from
        // the stored profile.
        if (savedInstanceState != null) {
            stepIndex = savedInstanceState.getInt(KEY_STEP, 0)
        }
        @Suppress("DEPRECATION")
        val saved = savedInstanceState?.getSerializable(KEY_ANSWERS) as? IntakeDraft
        // With no draft in the bundle, the answers are seeded from the stored profile. With no
        // stored profile, the IntakeDraft defaults stay.
        if (saved != null) answers = saved else seedFromProfile(PetProfileStore.getCurrentProfile())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext(), R.style.Theme_Maoqiudaily)
        // A transparent window background leaves all drawing to the inflated layout.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_pet_intake, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stretches the dialog window to full screen once its view exists.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        filmDots = view.findViewById(R.id.ll_intake_film_dots)
        stepLabel = view.findViewById(R.id.tv_intake_step_label)
        qTitle = view.findViewById(R.id.tv_intake_q_title)
        qSub = view.findViewById(R.id.tv_intake_q_sub)
        choicesRow = view.findViewById(R.id.ll_intake_choices_row)
        choicesScroll = view.findViewById(R.id.sv_intake_choices)
        speciesGrid = view.findViewById(R.id.gl_intake_species)
        choicesStack = view.findViewById(R.id.ll_intake_choices_stack)
        customField = view.findViewById(R.id.et_intake_custom)
        nextButton = view.findViewById(R.id.btn_intake_next)
        laterButton = view.findViewById(R.id.btn_intake_later)
        dialogTitle = view.findViewById(R.id.tv_intake_dialog_title)
        dialogMessage = view.findViewById(R.id.tv_intake_dialog_message)
        headerImage = view.findViewById(R.id.iv_intake_header)

        buildFilmDots()
        laterButton.setOnClickListener { deferAndDismiss() }
        nextButton.setOnClickListener { onNextClicked() }

        // Later is hidden once intake is complete for the current pet. With no profile, an empty
        // id is checked.
        val petId = PetProfileStore.getCurrentProfile()?.id.orEmpty()
        if (PetIntakePrefs.isComplete(petId)) {
            laterButton.visibility = View.GONE
        }
        renderStep()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_STEP, stepIndex)
        // stepIndex and the draft are saved together, so a recreated dialog resumes on the same
        // step with the same answers.
        outState.putSerializable(KEY_ANSWERS, answers)
    }

    /**
     * Draws one 10 dp dot per step with a 6 dp gap before every dot but the first. Dots up to and
     * including the current step use the active drawable, so index 2 marks the first three dots
     * active.
     */
    private fun buildFilmDots() {
        filmDots.removeAllViews()
        val margin = (6 * resources.displayMetrics.density).roundToInt()
        steps.forEachIndexed { index, _ ->
            val dot = View(requireContext()).apply {
                val size = (10 * resources.displayMetrics.density).roundToInt()
                layoutParams = LinearLayout.LayoutParams(size, size).apply {
                    if (index > 0) marginStart = margin
                }
                setBackgroundResource(
                    if (index <= stepIndex) R.drawable.bg_intake_film_dot_active
                    else R.drawable.bg_intake_film_dot
                )
            }
            filmDots.addView(dot)
        }
    }

    /**
     * Redraws the whole step. It runs on each step change and after every pick, and it first hides
     * all four input containers so that only the current step's container is shown.
     */
    private fun renderStep() {
        val step = steps[stepIndex]
        // The intro title and message appear only on the first step.
        dialogTitle.visibility = if (stepIndex == 0) View.VISIBLE else View.GONE
        dialogMessage.visibility = if (stepIndex == 0) View.VISIBLE else View.GONE
        headerImage.setImageResource(IntakeQuiz.headerImageRes(step))
        buildFilmDots()

        // The label shows a 1-based position: index 0 of six steps passes 1 and 6.
        stepLabel.text = getString(R.string.intake_step_film, stepIndex + 1, steps.size)
        qTitle.setText(IntakeQuiz.titleRes(step))
        qSub.setText(IntakeQuiz.subtitleRes(step))

        choicesScroll.visibility = View.GONE
        speciesGrid.visibility = View.GONE
        choicesStack.visibility = View.GONE
        customField.visibility = View.GONE

        when (step) {
            IntakeQuiz.Step.SPECIES -> {
                if (usePolaroidSpeciesGrid) bindSpeciesGrid() else bindStackChoices(step)
            }
            IntakeQuiz.Step.PERSONALITY ->
                if (IntakeQuiz.lastKind == IntakeQuiz.LastKind.PERSONALITY) {
                    bindPersonalityChips()
                } else {
                    bindStackChoices(step)
                }
            else -> bindStackChoices(step)
        }
        // Runs after the choices are bound, so the text field reappears whenever the selected
        // choice needs typed input.
        bindCustomField(step)
        updateNextButton(step)
    }

    /**
     * Each tile has width 0 and a column spec with weight 1, so the tiles in a row share the width
     * equally. A tap goes through onChoicePicked, the same as a stacked row.
     */
    private fun bindSpeciesGrid() {
        speciesGrid.visibility = View.VISIBLE
        speciesGrid.removeAllViews()
        val metrics = resources.displayMetrics
        val cellMin = (52 * metrics.density).roundToInt()
        val cellMargin = (6 * metrics.density).roundToInt()

        // The choice list depends on the current species, as it does in every step.
        IntakeQuiz.choices(IntakeQuiz.Step.SPECIES, answers.species).forEach { choice ->
            val tile = TextView(requireContext()).apply {
                text = getString(choice.labelRes)
                gravity = Gravity.CENTER
                minHeight = cellMin
                val pad = (12 * metrics.density).roundToInt()
                setPadding(pad, pad, pad, pad)
                textSize = 15f
                val selected = choice.id == answers.speciesChoiceId
                setBackgroundResource(
                    if (selected) R.drawable.bg_intake_choice_selected
                    else R.drawable.bg_intake_species_tile
                )
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (selected) R.color.brand_secondary_dark else R.color.text_primary
                    )
                )
                layoutParams = GridLayout.LayoutParams().apply {
                    width = 0
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(cellMargin, cellMargin, cellMargin, cellMargin)
                }
                setOnClickListener { onChoicePicked(IntakeQuiz.Step.SPECIES, choice) }
            }
            speciesGrid.addView(tile)
        }
    }

    private fun bindStackChoices(step: IntakeQuiz.Step) {
        choicesStack.visibility = View.VISIBLE
        choicesStack.removeAllViews()
        // For PERSONALITY this is weightChoiceId, as selectedId maps it.
        val selectedId = selectedId(step)
        IntakeQuiz.choices(step, answers.species).forEach { choice ->
            val row = layoutInflater.inflate(android.R.layout.simple_list_item_1, choicesStack, false) as TextView
            row.text = getString(choice.labelRes)
            row.minHeight = resources.getDimensionPixelSize(R.dimen.min_touch_target)
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(
                resources.getDimensionPixelSize(R.dimen.page_padding),
                0,
                resources.getDimensionPixelSize(R.dimen.page_padding),
                0
            )
            // A row is selected when its id matches the step's stored id. On the personality step,
            // a MULTI row is also selected when its tag is already in the tag list.
            val selected = choice.id == selectedId ||
                (step == IntakeQuiz.Step.PERSONALITY &&
                    choice.extra == IntakeQuiz.Extra.MULTI &&
                    choice.personalityTag in answers.personalityTags)
            row.setBackgroundResource(
                if (selected) R.drawable.bg_intake_choice_selected else R.drawable.bg_intake_choice
            )
            row.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (selected) R.color.brand_secondary_dark else R.color.text_primary
                )
            )
            row.setOnClickListener { onChoicePicked(step, choice) }
            choicesStack.addView(row)
        }
    }

    /**
     * Builds a horizontal strip of toggle chips and leaves out the CUSTOM_TEXT choice. A tap
     * toggles the chip's tag and rebuilds the chips directly, bypassing onChoicePicked, so chips
     * never trigger the auto-advance.
     */
    private fun bindPersonalityChips() {
        choicesScroll.visibility = View.VISIBLE
        choicesRow.removeAllViews()
        val pad = (8 * resources.displayMetrics.density).roundToInt()
        IntakeQuiz.choices(IntakeQuiz.Step.PERSONALITY, answers.species).forEach { choice ->
            if (choice.extra == IntakeQuiz.Extra.CUSTOM_TEXT) return@forEach
            val chip = TextView(requireContext()).apply {
                text = getString(choice.labelRes)
                setPadding(pad * 2, pad, pad * 2, pad)
                val tag = choice.personalityTag.orEmpty()
                val selected = tag in answers.personalityTags
                setBackgroundResource(
                    if (selected) R.drawable.bg_intake_choice_selected else R.drawable.bg_intake_choice
                )
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        if (selected) R.color.brand_secondary_dark else R.color.text_primary
                    )
                )
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = pad }
                setOnClickListener {
                    // selected was captured when the chip was built. This stays correct because
                    // every tap rebuilds all chips.
                    if (selected) answers.personalityTags.remove(tag) else answers.personalityTags.add(tag)
                    bindPersonalityChips()
                    updateNextButton(IntakeQuiz.Step.PERSONALITY)
                }
            }
            choicesRow.addView(chip)
        }
        val customChoice = IntakeQuiz.choices(IntakeQuiz.Step.PERSONALITY, answers.species)
            .find { it.extra == IntakeQuiz.Extra.CUSTOM_TEXT }
        // The free-text field for a custom personality appears only after the custom choice has
        // been picked, which sets personalityCustomChoice.
        if (customChoice != null && answers.personalityCustomChoice) {
            customField.visibility = View.VISIBLE
            customField.hint = getString(R.string.intake_custom_personality_hint)
            customField.inputType = InputType.TYPE_CLASS_TEXT
            // setText is skipped when the text already matches, so rerenders do not reset text
            // that is being typed.
            if (customField.text?.toString() != answers.personalityCustom) {
                customField.setText(answers.personalityCustom)
            }
        }
    }

    /**
     * With no selected choice the field stays hidden, as renderStep left it. Each input kind sets
     * its own input type, hint and starting text.
     */
    private fun bindCustomField(step: IntakeQuiz.Step) {
        val choice = selectedChoice(step) ?: return
        when (choice.extra) {
            IntakeQuiz.Extra.CUSTOM_TEXT -> {
                customField.visibility = View.VISIBLE
                customField.inputType = InputType.TYPE_CLASS_TEXT
                customField.hint = when (step) {
                    IntakeQuiz.Step.NAME -> getString(R.string.intake_custom_name_hint)
                    IntakeQuiz.Step.BREED -> getString(R.string.intake_custom_breed_hint)
                    else -> getString(R.string.intake_custom_personality_hint)
                }
                // The text shown is the draft value for the step, so returning to a step or
                // rotating the screen restores what was typed.
                val text = when (step) {
                    IntakeQuiz.Step.NAME -> answers.name
                    IntakeQuiz.Step.BREED -> answers.breedCustom
                    IntakeQuiz.Step.PERSONALITY -> answers.personalityCustom
                    else -> ""
                }
                if (customField.text?.toString() != text) customField.setText(text)
            }
            IntakeQuiz.Extra.CUSTOM_NUMBER -> {
                customField.visibility = View.VISIBLE
                customField.inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                customField.hint = getString(R.string.intake_custom_weight_hint)
                // 0 means no weight, so the field starts empty; 4.5 kg shows as "4.5".
                val text = if (answers.weightKg > 0f) answers.weightKg.toString() else ""
                if (customField.text?.toString() != text) customField.setText(text)
            }
            IntakeQuiz.Extra.CUSTOM_DATE -> {
                customField.visibility = View.VISIBLE
                customField.inputType = InputType.TYPE_CLASS_TEXT
                customField.hint = getString(R.string.intake_date_hint)
                // No birthday leaves the field empty, clearing text typed on an earlier step.
                val text = if (answers.birthdayMs > 0L) {
                    val cal = Calendar.getInstance().apply { timeInMillis = answers.birthdayMs }
                    // Writes the date as year-month-day with zero padding. Calendar months start
                    // at 0, so month index 0 prints as 01.
                    String.format(
                        "%04d-%02d-%02d",
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DAY_OF_MONTH)
                    )
                } else ""
                if (customField.text?.toString() != text) customField.setText(text)
            }
            else -> Unit
        }
    }

    /**
     * Stores the pick, then redraws. A personality MULTI toggle only redraws and returns before
     * the auto-advance.
     */
    private fun onChoicePicked(step: IntakeQuiz.Step, choice: IntakeQuiz.Choice) {
        applyChoice(step, choice)
        if (step == IntakeQuiz.Step.PERSONALITY && choice.extra == IntakeQuiz.Extra.MULTI) {
            renderStep()
            return
        }
        renderStep()
        // Only plain or skip choices advance by themselves, and never on the personality step.
        // Choices that need typed input wait for Next.
        if (choice.extra == IntakeQuiz.Extra.NONE || choice.extra == IntakeQuiz.Extra.SKIP) {
            if (step != IntakeQuiz.Step.PERSONALITY) {
                view?.postDelayed({
                    // The delayed advance checks again that the dialog is still shown and on the
                    // same step, and that the step is answered. A second tap, a Next press or
                    // Later inside the 200 ms window therefore cannot skip an extra step or render
                    // a dismissed dialog.
                    if (isAdded && steps.getOrNull(stepIndex) == step && isAnswered(step)) goNext()
                }, 200)
            }
        }
    }

    private fun applyChoice(step: IntakeQuiz.Step, choice: IntakeQuiz.Choice) {
        when (step) {
            IntakeQuiz.Step.SPECIES -> {
                // A choice with no species becomes "other". Changing species clears the breed and
                // weight answers, because those choice lists depend on the species.
                val newSpecies = choice.species ?: "other"
                if (answers.species != newSpecies) {
                    answers.breedChoiceId = ""
                    answers.breedCustom = ""
                    answers.weightChoiceId = ""
                }
                answers.species = newSpecies
                answers.speciesChoiceId = choice.id
            }
            IntakeQuiz.Step.NAME -> {
                answers.nameChoiceId = choice.id
                if (choice.extra == IntakeQuiz.Extra.CUSTOM_TEXT) {
                    // The custom name is read from the field at pick time. onNextClicked reads it
                    // again through syncCustomFromField before validating.
                    answers.name = customField.text?.toString().orEmpty()
                } else {
                    // A preset name stores its label text as the name.
                    answers.name = getString(choice.labelRes)
                }
            }
            IntakeQuiz.Step.BREED -> {
                answers.breedChoiceId = choice.id
                if (choice.extra != IntakeQuiz.Extra.CUSTOM_TEXT) answers.breedCustom = ""
            }
            IntakeQuiz.Step.GENDER -> {
                answers.genderChoiceId = choice.id
                // A choice with no gender stores 0.
                answers.gender = choice.gender ?: 0
            }
            IntakeQuiz.Step.AGE -> {
                answers.ageChoiceId = choice.id
                if (choice.extra != IntakeQuiz.Extra.CUSTOM_DATE) {
                    // A preset age sets the birthday to now minus its offset in days, and a
                    // missing or non-positive offset gives 0, meaning no birthday. CUSTOM_DATE
                    // keeps the earlier birthday until Next parses the field.
                    answers.birthdayMs = offsetMs(choice.birthdayOffsetDays)
                }
            }
            // On this step, choices that are neither MULTI nor CUSTOM_TEXT are stored as weight
            // answers.
            IntakeQuiz.Step.PERSONALITY -> when (choice.extra) {
                IntakeQuiz.Extra.MULTI -> {
                    val tag = choice.personalityTag.orEmpty()
                    if (tag in answers.personalityTags) {
                        answers.personalityTags.remove(tag)
                    } else {
                        answers.personalityTags.add(tag)
                    }
                }
                // Picking the custom choice only raises the flag; its text is read on Next.
                IntakeQuiz.Extra.CUSTOM_TEXT -> answers.personalityCustomChoice = true
                else -> {
                    answers.weightChoiceId = choice.id
                    answers.weightKg = choice.weightKg ?: 0f
                }
            }
        }
    }

    /**
     * Copies any typed text into the draft first, so validation sees it. When the step is
     * unanswered, a toast names what is missing and the dialog stays on the step.
     */
    private fun onNextClicked() {
        val step = steps[stepIndex]
        syncCustomFromField(step)
        if (!isAnswered(step)) {
            val msg = when (step) {
                IntakeQuiz.Step.NAME -> R.string.intake_name_required
                IntakeQuiz.Step.PERSONALITY ->
                    if (IntakeQuiz.lastKind == IntakeQuiz.LastKind.PERSONALITY) {
                        R.string.intake_personality_required
                    } else {
                        R.string.intake_custom_required
                    }
                else -> R.string.intake_custom_required
            }
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            return
        }
        // On the last step Next saves; on any earlier step it advances.
        if (stepIndex >= steps.lastIndex) {
            saveAndDismiss()
        } else {
            goNext()
        }
    }

    private fun syncCustomFromField(step: IntakeQuiz.Step) {
        when (step) {
            IntakeQuiz.Step.NAME -> {
                // The custom name is recognised by the literal choice id "nm_custom".
                if (answers.nameChoiceId == "nm_custom") {
                    answers.name = customField.text?.toString().orEmpty()
                }
            }
            IntakeQuiz.Step.BREED -> {
                if (selectedChoice(step)?.extra == IntakeQuiz.Extra.CUSTOM_TEXT) {
                    answers.breedCustom = customField.text?.toString().orEmpty()
                }
            }
            IntakeQuiz.Step.AGE -> {
                if (selectedChoice(step)?.extra == IntakeQuiz.Extra.CUSTOM_DATE) {
                    // Text that does not parse gives 0, which isAnswered then rejects unless the
                    // field parses.
                    answers.birthdayMs = parseDate(customField.text?.toString().orEmpty())
                }
            }
            IntakeQuiz.Step.PERSONALITY -> {
                if (answers.personalityCustomChoice) {
                    // The trimmed custom text is added to the tag list once; the membership check
                    // stops repeated Next presses from adding it again.
                    answers.personalityCustom = customField.text?.toString()?.trim().orEmpty()
                    if (answers.personalityCustom.isNotBlank() &&
                        answers.personalityCustom !in answers.personalityTags
                    ) {
                        answers.personalityTags.add(answers.personalityCustom)
                    }
                }
                if (IntakeQuiz.lastKind == IntakeQuiz.LastKind.WEIGHT) {
                    val choice = selectedChoice(step)
                    if (choice?.extra == IntakeQuiz.Extra.CUSTOM_NUMBER) {
                        // Text that is not a number becomes 0, which isAnswered rejects for a
                        // custom weight.
                        answers.weightKg = customField.text?.toString()?.toFloatOrNull() ?: 0f
                    }
                }
            }
            else -> Unit
        }
    }

    private fun goNext() {
        stepIndex++
        renderStep()
    }

    /**
     * Next is shown on the name and personality steps, and on any step whose selected choice needs
     * typed input. Other steps rely on the auto-advance. On the last step the button reads as
     * save.
     */
    private fun updateNextButton(step: IntakeQuiz.Step) {
        val choice = selectedChoice(step)
        val showNext = step == IntakeQuiz.Step.NAME ||
            step == IntakeQuiz.Step.PERSONALITY ||
            choice?.extra == IntakeQuiz.Extra.CUSTOM_TEXT ||
            choice?.extra == IntakeQuiz.Extra.CUSTOM_NUMBER ||
            choice?.extra == IntakeQuiz.Extra.CUSTOM_DATE ||
            (step == IntakeQuiz.Step.PERSONALITY && IntakeQuiz.lastKind == IntakeQuiz.LastKind.PERSONALITY)
        nextButton.visibility = if (showNext) View.VISIBLE else View.GONE
        nextButton.text = getString(
            if (stepIndex >= steps.lastIndex) R.string.intake_save else R.string.wizard_next
        )
    }

    /**
     * With no stored profile, a new one is built with a random UUID, the draft name or a default
     * name, and the draft species or "dog". The copy below then fills in the answers.
     */
    private fun saveAndDismiss() {
        val current = PetProfileStore.getCurrentProfile() ?: PetProfile(
            UUID.randomUUID().toString(),
            answers.name.ifBlank { getString(R.string.wizard_default_name) },
            answers.species.ifBlank { "dog" },
            "",
            0,
            0L,
            0f,
            0f,
            false,
            emptyList(),
            "",
            true
        )
        val breedChoice = selectedChoice(IntakeQuiz.Step.BREED)
        // A custom breed saves its trimmed text, a skip or no pick saves empty, and a preset saves
        // its label.
        val breed = when (breedChoice?.extra) {
            IntakeQuiz.Extra.CUSTOM_TEXT -> answers.breedCustom.trim()
            IntakeQuiz.Extra.SKIP -> ""
            else -> breedChoice?.let { getString(it.labelRes) }.orEmpty()
        }
        // In PERSONALITY mode the tags are saved without duplicates and the stored weight is kept;
        // in WEIGHT mode the stored personality is kept and the draft weight is saved.
        val personality = when (IntakeQuiz.lastKind) {
            IntakeQuiz.LastKind.PERSONALITY -> answers.personalityTags.distinct()
            IntakeQuiz.LastKind.WEIGHT -> current.personality
        }
        // A blank name or species falls back to the stored value, while breed, gender and birthday
        // are overwritten even when empty or zero.
        val updated = current.copy(
            name = answers.name.trim().ifBlank { current.name },
            species = answers.species.ifBlank { current.species },
            breed = breed,
            gender = answers.gender,
            birthdayMs = answers.birthdayMs,
            weightKg = if (IntakeQuiz.lastKind == IntakeQuiz.LastKind.WEIGHT) {
                answers.weightKg
            } else {
                current.weightKg
            },
            personality = personality
        )
        // Saves the profile, stores the pet name, marks sync dirty and marks intake complete for
        // this id, then closes. dismissAllowingStateLoss still closes when state has already been
        // saved.
        PetProfileStore.saveProfile(updated)
        PetMemoStore.savePetName(updated.name)
        PetSyncManager.markDirty()
        PetIntakePrefs.markComplete(updated.id)
        Toast.makeText(requireContext(), R.string.intake_saved, Toast.LENGTH_SHORT).show()
        dismissAllowingStateLoss()
    }

    /**
     * Marks intake deferred for the current pet id, or an empty id when there is no profile, and
     * discards the draft.
     */
    private fun deferAndDismiss() {
        val petId = PetProfileStore.getCurrentProfile()?.id.orEmpty()
        PetIntakePrefs.markDeferred(petId)
        Toast.makeText(requireContext(), R.string.intake_later_toast, Toast.LENGTH_SHORT).show()
        dismissAllowingStateLoss()
    }

    /**
     * Copies stored values into the draft and maps the species string to a fixed choice id, with
     * any unknown value mapping to "sp_other". A stored breed is restored as custom text under
     * "br_custom". No gender or age choice id is seeded, so those steps wait for a pick, while a
     * non-blank name already counts as answered.
     */
    private fun seedFromProfile(profile: PetProfile?) {
        if (profile == null) return
        answers.name = profile.name.trim()
        answers.species = profile.species.ifBlank { "dog" }
        answers.gender = profile.gender
        answers.birthdayMs = profile.birthdayMs
        answers.weightKg = profile.weightKg
        answers.personalityTags = profile.personality.toMutableList()
        when (answers.species) {
            "rabbit" -> answers.speciesChoiceId = "sp_rabbit"
            "cat" -> answers.speciesChoiceId = "sp_cat"
            "dog" -> answers.speciesChoiceId = "sp_dog"
            "hamster" -> answers.speciesChoiceId = "sp_hamster"
            else -> answers.speciesChoiceId = "sp_other"
        }
        if (profile.breed.isNotBlank()) {
            answers.breedCustom = profile.breed
            answers.breedChoiceId = "br_custom"
        }
    }

    /**
     * 365 days gives now minus 365 × 86,400,000 ms.
     */
    private fun offsetMs(days: Int?): Long {
        if (days == null || days <= 0) return 0L
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong())
    }

    /**
     * Accepts year, month and day separated by "-", "." or "/", and returns 0 unless there are
     * exactly three numeric parts. The month is typed 1-based and stored 0-based, and the result
     * is local midnight. Calendar is lenient by default, so month 13 rolls into January of the
     * next year.
     */
    private fun parseDate(raw: String): Long {
        val parts = raw.trim().split("-", ".", "/")
        if (parts.size != 3) return 0L
        val y = parts[0].toIntOrNull() ?: return 0L
        val m = parts[1].toIntOrNull()?.minus(1) ?: return 0L
        val d = parts[2].toIntOrNull() ?: return 0L
        val cal = Calendar.getInstance()
        cal.set(y, m, d, 0, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    // The personality step doubles as the weight step when lastKind is WEIGHT.
    private fun selectedId(step: IntakeQuiz.Step): String = when (step) {
        IntakeQuiz.Step.SPECIES -> answers.speciesChoiceId
        IntakeQuiz.Step.NAME -> answers.nameChoiceId
        IntakeQuiz.Step.BREED -> answers.breedChoiceId
        IntakeQuiz.Step.GENDER -> answers.genderChoiceId
        IntakeQuiz.Step.AGE -> answers.ageChoiceId
        IntakeQuiz.Step.PERSONALITY -> answers.weightChoiceId
    }

    /**
     * A blank id returns null, except on PERSONALITY, where the lookup still runs and finds a
     * choice only if one has an empty id.
     */
    private fun selectedChoice(step: IntakeQuiz.Step): IntakeQuiz.Choice? {
        val id = selectedId(step)
        if (id.isBlank() && step != IntakeQuiz.Step.PERSONALITY) return null
        return IntakeQuiz.choices(step, answers.species).find { it.id == id }
    }

    private fun isAnswered(step: IntakeQuiz.Step): Boolean {
        val choice = selectedChoice(step)
        return when (step) {
            // The name counts as answered when it is non-blank or a preset is picked; the custom
            // choice needs text.
            IntakeQuiz.Step.NAME -> answers.name.isNotBlank() ||
                (answers.nameChoiceId.isNotBlank() && answers.nameChoiceId != "nm_custom") ||
                (answers.nameChoiceId == "nm_custom" && answers.name.isNotBlank())
            IntakeQuiz.Step.SPECIES -> answers.speciesChoiceId.isNotBlank()
            IntakeQuiz.Step.BREED -> when (choice?.extra) {
                IntakeQuiz.Extra.CUSTOM_TEXT -> answers.breedCustom.isNotBlank()
                IntakeQuiz.Extra.SKIP -> true
                else -> answers.breedChoiceId.isNotBlank()
            }
            IntakeQuiz.Step.GENDER -> answers.genderChoiceId.isNotBlank()
            IntakeQuiz.Step.AGE -> when (choice?.extra) {
                // The typed date is also parsed here, so the check passes before
                // syncCustomFromField has stored it.
                IntakeQuiz.Extra.CUSTOM_DATE ->
                    answers.birthdayMs > 0L || parseDate(customField.text?.toString().orEmpty()) > 0L
                IntakeQuiz.Extra.SKIP -> true
                else -> answers.ageChoiceId.isNotBlank()
            }
            IntakeQuiz.Step.PERSONALITY -> when (IntakeQuiz.lastKind) {
                IntakeQuiz.LastKind.PERSONALITY -> answers.personalityTags.isNotEmpty()
                IntakeQuiz.LastKind.WEIGHT -> when (choice?.extra) {
                    IntakeQuiz.Extra.CUSTOM_NUMBER -> answers.weightKg > 0f
                    else -> answers.weightChoiceId.isNotBlank()
                }
            }
        }
    }

    companion object {
        private const val TAG = "pet_intake_dialog"
        private const val KEY_STEP = "intake_step"
        private const val KEY_ANSWERS = "intake_answers"

        fun showIfNeeded(fm: FragmentManager) {
            // The tag check keeps a second copy from stacking on top. showIfNeeded also requires a
            // stored profile that the prefs say should be prompted, while showAlways skips both
            // checks.
            if (fm.findFragmentByTag(TAG) != null) return
            val profile = PetProfileStore.getCurrentProfile() ?: return
            if (!PetIntakePrefs.shouldPrompt(profile.id)) return
            PetProfileIntakeDialog().show(fm, TAG)
        }

        fun showAlways(fm: FragmentManager) {
            if (fm.findFragmentByTag(TAG) != null) return
            PetProfileIntakeDialog().show(fm, TAG)
        }
    }
}
