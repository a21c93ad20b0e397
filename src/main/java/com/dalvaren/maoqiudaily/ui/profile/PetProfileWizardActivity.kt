/*
 * Runs a four-step form that creates a new pet profile or edits an existing one. Every choice is
 * kept in the activity's fields and written only once, when the last step is confirmed. Saving
 * builds a PetProfile, hands it to PetProfileStore, calls PetSyncManager.markDirty and finishes
 * with RESULT_OK. In edit mode, onCreate first loads the stored profile and then applies the saved
 * instance state on top, so choices made before the activity was recreated win. goNext reads and
 * checks the text fields only when leaving steps 0 and 2.
 */
package com.dalvaren.maoqiudaily.ui.profile

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.BreedRepository
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.ui.widget.PetImageLoader
import com.dalvaren.maoqiudaily.ui.widget.PetTagFlowView
import com.dalvaren.maoqiudaily.util.PetPhotoStorage
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.PetSyncManager
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 宠物档案向导：分步录入/编辑单个宠物（新增与编辑共用）。
 *  - 入口：startNew(ctx) / startEdit(ctx, id)
 *  - 结果：RESULT_OK 表示已保存
 */
class PetProfileWizardActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code for the image picker; onActivityResult ignores any result that carries a
         * different code.
         */
        private const val REQUEST_AVATAR = 1001
        /**
         * If this extra is present, onCreate switches to edit mode and loads that profile.
         */
        const val EXTRA_PROFILE_ID = "extra_profile_id"
        /**
         * Must equal the size of TITLES and SUBTITLES and the number of step layouts, because
         * renderStep indexes both arrays with step, which runs from 0 to TOTAL_STEPS - 1.
         */
        private const val TOTAL_STEPS = 4
        /**
         * Bundle keys for the choices that no EditText restores by itself. Name, weight, height
         * and the personality tags are not among them.
         */
        private const val KEY_AVATAR = "wizard_avatar"
        private const val KEY_SPECIES = "wizard_species"
        private const val KEY_BREED = "wizard_breed"
        private const val KEY_GENDER = "wizard_gender"
        private const val KEY_BIRTHDAY = "wizard_birthday"
        private const val KEY_STERILIZED = "wizard_sterilized"

        /**
         * Labels handed to tagFlow; save reads the chosen ones back through selectedTags().
         */
        private val PERSONALITY_TAGS = listOf("亲人", "活泼", "安静", "怕生", "贪吃", "爱玩球")
        private val TITLES = intArrayOf(
            R.string.wizard_title_1, R.string.wizard_title_2,
            R.string.wizard_title_3, R.string.wizard_title_4
        )
        private val SUBTITLES = intArrayOf(
            R.string.wizard_subtitle_1, R.string.wizard_subtitle_2,
            R.string.wizard_subtitle_3, R.string.wizard_subtitle_4
        )

        /**
         * Passes no profile id, so editingId stays null and save() creates a fresh UUID and marks
         * the profile current.
         */
        fun startNew(context: Context) {
            context.startActivity(Intent(context, PetProfileWizardActivity::class.java))
        }

        /**
         * If the id is not in the store, loadForEdit returns early and the form starts empty.
         * editingId is still set, so saving writes a profile under that id.
         */
        fun startEdit(context: Context, profileId: String) {
            context.startActivity(
                Intent(context, PetProfileWizardActivity::class.java)
                    .putExtra(EXTRA_PROFILE_ID, profileId)
            )
        }
    }

    private val breedRepository = BreedRepository()
    /**
     * Null means a new profile; this drives both id creation and the isCurrent choice in save().
     */
    private var editingId: String? = null
    private var step = 0

    // 中间态（保存时统一提交）
    private var avatar: String = ""
    private var name: String = ""
    private var species: String = "dog"
    private var breed: String = ""
    /**
     * 0 means unknown, 1 male and 2 female, matching toggleGender and the label mapping.
     */
    private var gender = 0
    /**
     * 0 means no birthday chosen; loadForEdit leaves the birthday text empty in that case.
     */
    private var birthdayMs: Long = 0L
    /**
     * Weight and height use 0 for "not entered". goNext only refreshes them when leaving step 2.
     */
    private var weightKg: Float = 0f
    private var heightCm: Float = 0f
    private var sterilized = false
    /**
     * Used only to preselect tags in edit mode; save() takes the tags from tagFlow instead.
     */
    private var personality: MutableList<String> = mutableListOf()

    // views
    private lateinit var stepIndicator: TextView
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var step1: View
    private lateinit var step2: View
    private lateinit var step3: View
    private lateinit var step4: View

    private lateinit var etName: EditText
    private lateinit var etWeight: EditText
    private lateinit var etHeight: EditText
    private lateinit var etBirthday: EditText
    private lateinit var tvBreed: TextView
    private lateinit var tvGender: TextView
    private lateinit var tvSterilized: TextView
    private lateinit var tagFlow: PetTagFlowView
    private lateinit var breedPanel: View

    /**
     * Views must be bound before loadForEdit and restoreChoices, because both write straight into
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pet_profile_wizard)

        stepIndicator = findViewById(R.id.tv_step_indicator)
        titleView = findViewById(R.id.tv_wizard_title)
        subtitleView = findViewById(R.id.tv_wizard_subtitle)
        step1 = findViewById(R.id.ll_step_1)
        step2 = findViewById(R.id.ll_step_2)
        step3 = findViewById(R.id.ll_step_3)
        step4 = findViewById(R.id.ll_step_4)
        etName = findViewById(R.id.et_wizard_name)
        etWeight = findViewById(R.id.et_wizard_weight)
        etHeight = findViewById(R.id.et_wizard_height)
        etBirthday = findViewById(R.id.et_wizard_birthday)
        tvBreed = findViewById(R.id.tv_wizard_breed)
        tvGender = findViewById(R.id.tv_wizard_gender)
        tvSterilized = findViewById(R.id.tv_wizard_sterilized)
        breedPanel = findViewById(R.id.ll_breed_panel)
        tagFlow = findViewById(R.id.tag_personality)

        findViewById<View>(R.id.btn_wizard_back).setOnClickListener { goBack() }
        findViewById<View>(R.id.btn_wizard_next).setOnClickListener { goNext() }
        findViewById<View>(R.id.btn_wizard_avatar).setOnClickListener { pickAvatar() }
        findViewById<View>(R.id.btn_wizard_breed).setOnClickListener { chooseBreed() }
        findViewById<View>(R.id.btn_wizard_gender).setOnClickListener { toggleGender() }
        findViewById<View>(R.id.btn_wizard_sterilized).setOnClickListener { toggleSterilized() }
        findViewById<View>(R.id.btn_wizard_birthday_pick).setOnClickListener { pickBirthday() }
        findViewById<View>(R.id.btn_wizard_species_cat).setOnClickListener {
            species = "cat"; updateSpeciesUI()
        }
        findViewById<View>(R.id.btn_wizard_species_dog).setOnClickListener {
            species = "dog"; updateSpeciesUI()
        }
        findViewById<View>(R.id.btn_wizard_species_other).setOnClickListener {
            species = "other"; updateSpeciesUI()
        }

        tagFlow.setTags(PERSONALITY_TAGS)

        // The profile is loaded before restoreChoices runs, so values from the saved state can
        // override it.
        intent.getStringExtra(EXTRA_PROFILE_ID)?.let {
            editingId = it
            loadForEdit(it)
        }
        // Choices made before the activity was recreated win over the loaded profile; the edit
        // texts restore themselves.
        savedInstanceState?.let { restoreChoices(it) }
        // Called after both data sources have run, so the highlighted species button matches the
        // final value of species.
        updateSpeciesUI()
        renderStep()
    }

    /**
     * Only these six fields are saved. The step index is not, so a recreated activity opens again
     * at step 0.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_AVATAR, avatar)
        outState.putString(KEY_SPECIES, species)
        outState.putString(KEY_BREED, breed)
        outState.putInt(KEY_GENDER, gender)
        outState.putLong(KEY_BIRTHDAY, birthdayMs)
        outState.putBoolean(KEY_STERILIZED, sterilized)
    }

    /**
     * Each default is the current field value, so a missing key keeps whatever loadForEdit set.
     * The labels and the avatar image are redrawn here because the fields changed without their
     * views changing.
     */
    private fun restoreChoices(state: Bundle) {
        avatar = state.getString(KEY_AVATAR, avatar)
        species = state.getString(KEY_SPECIES, species)
        breed = state.getString(KEY_BREED, breed)
        gender = state.getInt(KEY_GENDER, gender)
        birthdayMs = state.getLong(KEY_BIRTHDAY, birthdayMs)
        sterilized = state.getBoolean(KEY_STERILIZED, sterilized)
        tvBreed.text = breed.ifBlank { getString(R.string.wizard_breed_unset) }
        tvGender.text = when (gender) {
            1 -> getString(R.string.wizard_gender_male)
            2 -> getString(R.string.wizard_gender_female)
            else -> getString(R.string.wizard_gender_unknown)
        }
        tvSterilized.text = getString(
            if (sterilized) R.string.wizard_sterilized_yes else R.string.wizard_sterilized_no
        )
        if (avatar.isNotBlank()) PetImageLoader.loadCircle(findViewById(R.id.iv_wizard_avatar), avatar, R.drawable.ic_paw)
    }

    /**
     * Same behaviour as goBack, except the first step falls through to the default back handling
     * instead of calling finish().
     */
    override fun onBackPressed() {
        if (step > 0) {
            step--
            renderStep()
        } else {
            super.onBackPressed()
        }
    }

    // ── 导航 ────────────────────────────────────────────────────────────────────

    private fun renderStep() {
        // Exactly one step layout is visible at a time, chosen by step.
        step1.visibility = if (step == 0) View.VISIBLE else View.GONE
        step2.visibility = if (step == 1) View.VISIBLE else View.GONE
        step3.visibility = if (step == 2) View.VISIBLE else View.GONE
        step4.visibility = if (step == 3) View.VISIBLE else View.GONE
        // The indicator is one-based; for example, step 2 shows 3 of 4.
        stepIndicator.text = getString(R.string.wizard_step_indicator, step + 1, TOTAL_STEPS)
        titleView.text = getString(TITLES[step])
        subtitleView.text = getString(SUBTITLES[step])
        // On the last step the button reads "save", and goNext calls save() from there.
        findViewById<TextView>(R.id.btn_wizard_next).text =
            if (step == TOTAL_STEPS - 1) getString(R.string.wizard_save) else getString(R.string.wizard_next)
    }

    /**
     * Steps 1 and 3 have no checks. Going backward never reads the inputs, so a value typed after
     * the last forward move on that step is not picked up.
     */
    private fun goNext() {
        // 校验当前步
        when (step) {
            0 -> {
                // A blank or whitespace-only name sets an error on the field and keeps the wizard
                // on step 0.
                name = etName.text?.toString()?.trim().orEmpty()
                if (name.isEmpty()) {
                    etName.error = getString(R.string.wizard_name_required)
                    return
                }
            }
            2 -> {
                // Text that does not parse becomes 0. For example, "12.5" gives 12.5f, while "abc"
                // or an empty field gives 0f.
                weightKg = etWeight.text?.toString()?.trim()?.toFloatOrNull() ?: 0f
                heightCm = etHeight.text?.toString()?.trim()?.toFloatOrNull() ?: 0f
            }
        }
        // Moves forward until the last index, 3; pressing next there saves instead.
        if (step < TOTAL_STEPS - 1) {
            step++
            renderStep()
        } else {
            save()
        }
    }

    private fun goBack() {
        if (step > 0) {
            step--
            renderStep()
        } else {
            finish()
        }
    }

    // ── 交互 ────────────────────────────────────────────────────────────────────

    private fun updateSpeciesUI() {
        // Colours the button that matches species and greys out the other two; any other species
        // value greys out all three.
        val cat = findViewById<TextView>(R.id.btn_wizard_species_cat)
        val dog = findViewById<TextView>(R.id.btn_wizard_species_dog)
        val other = findViewById<TextView>(R.id.btn_wizard_species_other)
        val active = ContextCompat.getColor(this, R.color.brand_primary)
        val idle = ContextCompat.getColor(this, R.color.text_secondary)
        cat.setTextColor(if (species == "cat") active else idle)
        dog.setTextColor(if (species == "dog") active else idle)
        other.setTextColor(if (species == "other") active else idle)
    }

    private fun toggleGender() {
        // Cycles 0 → 1 → 2 → 0; any unexpected value also resets to 0.
        gender = when (gender) {
            0 -> 1   // 未知 → 公
            1 -> 2   // 公 → 母
            else -> 0 // 母 → 未知
        }
        tvGender.text = when (gender) {
            1 -> getString(R.string.wizard_gender_male)
            2 -> getString(R.string.wizard_gender_female)
            else -> getString(R.string.wizard_gender_unknown)
        }
    }

    private fun toggleSterilized() {
        sterilized = !sterilized
        tvSterilized.text = getString(
            if (sterilized) R.string.wizard_sterilized_yes else R.string.wizard_sterilized_no
        )
    }

    /**
     * The chosen image comes back through onActivityResult with REQUEST_AVATAR.
     */
    private fun pickAvatar() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_AVATAR)
    }

    /**
     * The dialog always opens on today's date, not on the stored birthday. The picked date is
     * stored as local midnight.
     */
    private fun pickBirthday() {
        val cal = Calendar.getInstance()
        DatePickerDialog(this, { _, year, month, day ->
            val picked = Calendar.getInstance().apply {
                set(year, month, day, 0, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
            birthdayMs = picked.timeInMillis
            // DatePicker months start at 0, so May arrives as 4 and is shown as 5.
            etBirthday.setText(getString(R.string.wizard_birthday_format, year, month + 1, day))
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The adapter and the loading coroutine are created only on the first call; later calls only
     * show the panel again.
     */
    private fun chooseBreed() {
        breedPanel.visibility = View.VISIBLE
        val rv = findViewById<RecyclerView>(R.id.rv_breed_list)
        rv.visibility = View.VISIBLE
        if (rv.adapter == null) {
            // Picking a row copies its name into breed and hides the panel.
            val adapter = BreedPickAdapter { circle ->
                breed = circle.name
                tvBreed.text = breed
                breedPanel.visibility = View.GONE
            }
            rv.layoutManager = LinearLayoutManager(this)
            rv.adapter = adapter
            // The list loads inside lifecycleScope, so the work is cancelled if the activity is
            // destroyed. An empty result leaves the list blank and shows a toast.
            lifecycleScope.launch {
                val list = breedRepository.allCircles()
                adapter.submit(list)
                if (list.isEmpty()) {
                    Toast.makeText(this@PetProfileWizardActivity, R.string.wizard_breed_empty, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Copies every field of the matching profile into the form, or returns without changes if no
     * profile matches the id.
     */
    private fun loadForEdit(id: String) {
        val p = PetProfileStore.getProfiles().find { it.id == id } ?: return
        avatar = p.avatar
        name = p.name
        species = p.species
        breed = p.breed
        gender = p.gender
        birthdayMs = p.birthdayMs
        weightKg = p.weightKg
        heightCm = p.heightCm
        sterilized = p.sterilized
        personality = p.personality.toMutableList()

        etName.setText(p.name)
        // A weight or height of 0 is shown as an empty field. This matches goNext, which turns an
        // empty field back into 0.
        etWeight.setText(if (p.weightKg > 0f) p.weightKg.toString() else "")
        etHeight.setText(if (p.heightCm > 0f) p.heightCm.toString() else "")
        tvBreed.text = p.breed.ifBlank { getString(R.string.wizard_breed_unset) }
        tvGender.text = when (p.gender) {
            1 -> getString(R.string.wizard_gender_male)
            2 -> getString(R.string.wizard_gender_female)
            else -> getString(R.string.wizard_gender_unknown)
        }
        tvSterilized.text = getString(
            if (p.sterilized) R.string.wizard_sterilized_yes else R.string.wizard_sterilized_no
        )
        if (p.birthdayMs > 0L) {
            // The date parts come from the device's default time zone, the same zone pickBirthday
            // used to build the timestamp.
            val c = Calendar.getInstance().apply { timeInMillis = p.birthdayMs }
            etBirthday.setText(
                getString(
                    R.string.wizard_birthday_format,
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)
                )
            )
        }
        // Marks the stored tags as selected in tagFlow; save() later reads the selection back from
        // tagFlow.
        tagFlow.setSelected(personality.toSet())
        if (p.avatar.isNotBlank()) PetImageLoader.loadCircle(findViewById(R.id.iv_wizard_avatar), p.avatar, R.drawable.ic_paw)
    }

    // ── 保存 ────────────────────────────────────────────────────────────────────

    private fun save() {
        // Editing keeps the existing id, so the store receives the same id again.
        val id = editingId ?: UUID.randomUUID().toString()
        // A blank name falls back to a default label; step 0 normally stops a blank name before it
        // gets here.
        val finalName = name.ifBlank { getString(R.string.wizard_default_name) }
        val selectedTags = tagFlow.selectedTags()
        // A new profile becomes the current one. An edited profile keeps its current status only
        // if the store's current profile already has this id.
        val profile = PetProfile(
            id = id,
            name = finalName,
            species = species,
            breed = breed,
            gender = gender,
            birthdayMs = birthdayMs,
            weightKg = weightKg,
            heightCm = heightCm,
            sterilized = sterilized,
            personality = selectedTags,
            avatar = avatar,
            isCurrent = if (editingId == null) true else (PetProfileStore.getCurrentProfile()?.id == id)
        )
        PetProfileStore.saveProfile(profile)
        // Marked for syncing only after the store has been updated. The result is set before
        // finish() so the caller receives RESULT_OK.
        PetSyncManager.markDirty()
        Toast.makeText(this, R.string.wizard_saved, Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK)
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, a result without data or a failed copy keeps the previous avatar. The
        // picked image is copied into files/photos, since the read grant on the picked URI ends
        // with this activity; the avatar is stored as the copy's file:// string.
        if (requestCode == REQUEST_AVATAR && resultCode == RESULT_OK) {
            val uri: Uri = data?.data ?: return
            avatar = PetPhotoStorage.persistFromUri(this, uri) ?: return
            // The preview reads the picked URI directly while the activity can still read it;
            // avatar holds the copy's path for later loads.
            findViewById<ImageView>(R.id.iv_wizard_avatar).setImageURI(uri)
        }
    }
}
