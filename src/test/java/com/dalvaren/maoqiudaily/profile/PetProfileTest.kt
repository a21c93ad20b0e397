package com.dalvaren.maoqiudaily.profile

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.ui.profile.PetProfileWizardActivity
import com.dalvaren.maoqiudaily.util.PetIntakePrefs
import com.dalvaren.maoqiudaily.util.PetProfileStore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Pet profiles: the intake questionnaire, switching pets and creating one in the wizard. */
class PetProfileTest : AppTestBase() {

    private fun startMain(): MainActivity = launch(MainActivity::class.java).get().also { idle() }

    private fun intake(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag("pet_intake_dialog") as DialogFragment?

    private fun string(res: Int, vararg args: Any) = app.getString(res, *args)

    /** Taps the intake row labelled [label] and lets an automatic advance run. */
    private fun View.pick(label: Int) {
        val stack = findViewById<LinearLayout>(R.id.ll_intake_choices_stack)
        (0 until stack.childCount).map { stack.getChildAt(it) as TextView }
            .first { it.text == string(label) }.performClick()
        idle(300)
    }

    private fun View.next() {
        findViewById<View>(R.id.btn_intake_next).performClick()
        idle()
    }

    private fun View.stepLabel() = findViewById<TextView>(R.id.tv_intake_step_label).text.toString()

    @Test
    fun intakeOnFirstStartSavesTheAnswers() {
        val main = startMain()
        val dialog = requireNotNull(intake(main)).requireView()
        dialog.next() // the name seeded from the sample pet
        dialog.pick(R.string.wizard_species_cat)
        dialog.pick(R.string.intake_breed_cat_ragdoll)
        dialog.pick(R.string.intake_opt_gender_female)
        dialog.pick(R.string.intake_opt_age_1y)
        dialog.pick(R.string.intake_w_cat_2_4)
        dialog.next()

        val pet = PetProfileStore.getCurrentProfile()!!
        assertEquals("cat", pet.species)
        assertEquals(string(R.string.intake_breed_cat_ragdoll), pet.breed)
        assertEquals(2, pet.gender)
        assertEquals(3f, pet.weightKg)
        assertEquals(365L, TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - pet.birthdayMs))
        assertTrue(PetIntakePrefs.isComplete(pet.id))
        assertEquals(string(R.string.intake_saved), ShadowToast.getTextOfLatestToast())
        assertNull(intake(main))
    }

    @Test
    fun intakeLaterDefersAndMineReopensIt() {
        val main = startMain()
        intake(main)!!.requireView().findViewById<View>(R.id.btn_intake_later).performClick()
        idle()
        assertNull(intake(main))
        assertNull(intake(startMain()))

        main.findViewById<View>(R.id.tab_mine).performClick()
        idle()
        main.findViewById<View>(R.id.ll_intake_entry).performClick()
        idle()
        assertEquals(string(R.string.intake_step_film, 1, 6), intake(main)!!.requireView().stepLabel())
    }

    @Test
    fun intakeRequiresEachAnswer() {
        val dialog = intake(startMain())!!.requireView()
        val custom = dialog.findViewById<EditText>(R.id.et_intake_custom)
        fun refused(message: Int, step: Int) {
            dialog.next()
            assertEquals(string(message), ShadowToast.getTextOfLatestToast())
            assertEquals(string(R.string.intake_step_film, step, 6), dialog.stepLabel())
        }

        dialog.pick(R.string.intake_opt_custom) // own name, left empty
        refused(R.string.intake_name_required, 1)
        custom.setText("豆豆")
        dialog.next()
        dialog.pick(R.string.wizard_species_dog)
        dialog.pick(R.string.intake_opt_custom) // own breed: the seeded one, cleared
        custom.setText("")
        refused(R.string.intake_custom_required, 3)
        custom.setText("柴犬")
        dialog.next()
        dialog.pick(R.string.intake_opt_gender_skip)
        dialog.pick(R.string.intake_opt_unknown)
        refused(R.string.intake_custom_required, 6) // no weight picked
        dialog.pick(R.string.intake_opt_weight_custom)
        custom.setText("0")
        refused(R.string.intake_custom_required, 6)
        assertFalse(PetIntakePrefs.isComplete(PetProfileStore.getCurrentProfile()!!.id))
    }

    @Test
    fun switchPetFromTodaysTopBar() {
        PetProfileStore.saveProfile(PetProfile("p2", "可乐", "cat", "", 0, 0L, 0f, 0f, false, emptyList(), "", false))
        val main = startMain()
        main.findViewById<View>(R.id.btn_pet_bar_switch).performClick()
        idle()

        val sheet = ShadowDialog.getLatestDialog()
        val rows = sheet.findViewById<LinearLayout>(R.id.ll_pet_picker_list)
        assertEquals(2, rows.childCount)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_picker_name).text == "可乐" }.performClick()
        idle()

        assertFalse(sheet.isShowing)
        assertEquals("p2", PetProfileStore.getCurrentProfile()!!.id)
        assertEquals("可乐", main.findViewById<TextView>(R.id.tv_pet_bar_name).text.toString())
    }

    @Test
    fun createPetInWizardWithServerBreeds() {
        val mainController = launch(MainActivity::class.java)
        val main = mainController.get()
        idle()
        main.findViewById<View>(R.id.btn_pet_bar_switch).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_pet_picker_create).performClick()
        val wizard = launch(PetProfileWizardActivity::class.java, shadowOf(main).nextStartedActivity).get()

        wizard.findViewById<EditText>(R.id.et_wizard_name).setText("布丁")
        val next = wizard.findViewById<View>(R.id.btn_wizard_next)
        next.performClick()
        wizard.findViewById<View>(R.id.btn_wizard_breed).performClick()
        val breeds = wizard.findViewById<RecyclerView>(R.id.rv_breed_list)
        waitUntil { breeds.childCount > 0 }
        (0 until breeds.childCount).map { breeds.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_breed_name).text == "柴犬" }.performClick()
        next.performClick()
        wizard.findViewById<EditText>(R.id.et_wizard_weight).setText("4.5")
        next.performClick()
        next.performClick() // save on the last step

        assertTrue(wizard.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        assertEquals(2, PetProfileStore.getProfiles().size)
        val pet = PetProfileStore.getCurrentProfile()!!
        assertEquals(listOf("布丁", "柴犬", 4.5f), listOf(pet.name, pet.breed, pet.weightKg))
        mainController.pause().resume()
        idle()
        assertEquals("布丁", main.findViewById<TextView>(R.id.tv_pet_bar_name).text.toString())
    }

    @Test
    fun wizardRequiresAName() {
        val wizard = launch(PetProfileWizardActivity::class.java).get()
        val name = wizard.findViewById<EditText>(R.id.et_wizard_name)
        name.setText("   ")
        wizard.findViewById<View>(R.id.btn_wizard_next).performClick()

        assertEquals(string(R.string.wizard_name_required), name.error.toString())
        assertEquals(string(R.string.wizard_step_indicator, 1, 4),
            wizard.findViewById<TextView>(R.id.tv_step_indicator).text.toString())
        assertEquals(View.VISIBLE, wizard.findViewById<View>(R.id.ll_step_1).visibility)
    }
}
