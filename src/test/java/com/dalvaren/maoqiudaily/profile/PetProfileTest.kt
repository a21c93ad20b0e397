/*
 * Covers the pet intake dialog shown on first start, the pet picker on Today's top bar, and
 * PetProfileWizardActivity for new and edited pets. The intake helpers work on the dialog fragment
 * tagged pet_intake_dialog: pick taps a choice row by its label text and idles 300 ms so a pending
 * automatic advance runs, next presses the next button, and stepLabel reads the step counter.
 * Results are read back from PetProfileStore and PetIntakePrefs, and several tests recreate an
 * activity mid-flow to show that the answers survive.
 */
package com.dalvaren.maoqiudaily.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.ui.profile.PetProfileWizardActivity
import com.dalvaren.maoqiudaily.util.PetIntakePrefs
import com.dalvaren.maoqiudaily.util.PetProfileStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.Calendar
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

    /**
     * Null when the dialog is not showing, which the tests use to prove it was dismissed or
     * deferred.
     */
    private fun intake(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag("pet_intake_dialog") as DialogFragment?

    private fun string(res: Int, vararg args: Any) = app.getString(res, *args)

    /** Taps the intake row labelled [label] and lets an automatic advance run. */
    private fun View.pick(label: Int) {
        val stack = findViewById<LinearLayout>(R.id.ll_intake_choices_stack)
        (0 until stack.childCount).map { stack.getChildAt(it) as TextView }
            .first { it.text == string(label) }.performClick()
        // A plain pick advances after a delay, so the 300 ms idle lets that step run before the
        // next action.
        idle(300)
    }

    private fun View.next() {
        findViewById<View>(R.id.btn_intake_next).performClick()
        idle()
    }

    private fun View.stepLabel() = findViewById<TextView>(R.id.tv_intake_step_label).text.toString()

    @Test
    fun intakeOnFirstStartSavesTheAnswers() {
        val controller = launch(MainActivity::class.java)
        idle()
        // On first start the intake dialog is already showing.
        var dialog = requireNotNull(intake(controller.get())).requireView()
        dialog.next() // the name seeded from the sample pet
        dialog.pick(R.string.wizard_species_cat)
        dialog.pick(R.string.intake_breed_cat_ragdoll)
        // Recreated (rotation) mid-way: the step and the answers so far are kept.
        controller.recreate()
        idle()
        val main = controller.get()
        dialog = intake(main)!!.requireView()
        // Name, species and breed are answered, so the rebuilt dialog is on step 4 of 6.
        assertEquals(string(R.string.intake_step_film, 4, 6), dialog.stepLabel())
        dialog.pick(R.string.intake_opt_gender_female)
        dialog.pick(R.string.intake_opt_age_1y)
        dialog.pick(R.string.intake_w_cat_2_4)
        dialog.next()

        val pet = PetProfileStore.getCurrentProfile()!!
        assertEquals("cat", pet.species)
        assertEquals(string(R.string.intake_breed_cat_ragdoll), pet.breed)
        // The female option is stored as gender 2.
        assertEquals(2, pet.gender)
        assertEquals(3f, pet.weightKg)
        // The one-year age option sets the birthday 365 days back.
        assertEquals(365L, TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - pet.birthdayMs))
        assertTrue(PetIntakePrefs.isComplete(pet.id))
        assertEquals(string(R.string.intake_saved), ShadowToast.getTextOfLatestToast())
        // The final next saves the answers, marks the intake complete and dismisses the dialog.
        assertNull(intake(main))
    }

    @Test
    fun intakeLaterDefersAndMineReopensIt() {
        val main = startMain()
        val dialog = intake(main)!!.requireView()
        // Later right after a plain pick: the pending advance finds the dialog gone.
        dialog.findViewById<LinearLayout>(R.id.ll_intake_choices_stack).getChildAt(0).performClick()
        dialog.findViewById<View>(R.id.btn_intake_later).performClick()
        idle(300)
        assertNull(intake(main))
        // A fresh MainActivity does not show the deferred dialog again.
        assertNull(intake(startMain()))

        main.findViewById<View>(R.id.tab_mine).performClick()
        idle()
        main.findViewById<View>(R.id.ll_intake_entry).performClick()
        idle()
        // Reopened from Mine, the intake restarts at step 1 of 6.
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
        // Choosing the custom name with the field left empty is refused, and the dialog stays on
        // step 1.
        refused(R.string.intake_name_required, 1)
        custom.setText("豆豆")
        dialog.next()
        dialog.pick(R.string.wizard_species_dog)
        dialog.pick(R.string.intake_opt_custom) // own breed: the seeded one, cleared
        custom.setText("")
        // An empty custom breed is refused, and the dialog stays on step 3.
        refused(R.string.intake_custom_required, 3)
        custom.setText("柴犬")
        dialog.next()
        dialog.pick(R.string.intake_opt_gender_skip)
        dialog.pick(R.string.intake_opt_unknown)
        // Gender and age may be skipped or left unknown on the way to step 6, but a weight must be
        // given.
        refused(R.string.intake_custom_required, 6) // no weight picked
        dialog.pick(R.string.intake_opt_weight_custom)
        custom.setText("0")
        // A custom weight of 0 is refused like an empty one.
        refused(R.string.intake_custom_required, 6)
        // Refused steps never complete the intake.
        assertFalse(PetIntakePrefs.isComplete(PetProfileStore.getCurrentProfile()!!.id))
    }

    @Test
    fun switchPetFromTodaysTopBar() {
        // A second profile gives the picker two rows.
        PetProfileStore.saveProfile(PetProfile("p2", "可乐", "cat", "", 0, 0L, 0f, 0f, false, emptyList(), "", false))
        val main = startMain()
        main.findViewById<View>(R.id.btn_pet_bar_switch).performClick()
        idle()

        val sheet = ShadowDialog.getLatestDialog()
        val rows = sheet.findViewById<LinearLayout>(R.id.ll_pet_picker_list)
        // Both the first profile and p2 are listed.
        assertEquals(2, rows.childCount)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_picker_name).text == "可乐" }.performClick()
        idle()

        assertFalse(sheet.isShowing)
        // Tapping a row closes the sheet, makes that pet current and updates the top bar.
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
        // The picker's create button starts the wizard, and its recorded intent is launched here.
        val wizard = launch(PetProfileWizardActivity::class.java, shadowOf(main).nextStartedActivity).get()

        wizard.findViewById<EditText>(R.id.et_wizard_name).setText("布丁")
        val next = wizard.findViewById<View>(R.id.btn_wizard_next)
        next.performClick()
        wizard.findViewById<View>(R.id.btn_wizard_breed).performClick()
        val breeds = wizard.findViewById<RecyclerView>(R.id.rv_breed_list)
        // Breeds come from the backend asynchronously, so the test waits for rows to appear.
        waitUntil { breeds.childCount > 0 }
        (0 until breeds.childCount).map { breeds.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_breed_name).text == "柴犬" }.performClick()
        next.performClick()
        wizard.findViewById<EditText>(R.id.et_wizard_weight).setText("4.5")
        next.performClick()
        // Four presses of next in all, counting from the name step, with the fourth one saving.
        next.performClick() // save on the last step

        assertTrue(wizard.isFinishing)
        // Saving finishes the wizard with RESULT_OK and makes the new pet current.
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        assertEquals(2, PetProfileStore.getProfiles().size)
        val pet = PetProfileStore.getCurrentProfile()!!
        assertEquals(listOf("布丁", "柴犬", 4.5f), listOf(pet.name, pet.breed, pet.weightKg))
        // Pausing and resuming makes MainActivity show the new current pet in its top bar.
        mainController.pause().resume()
        idle()
        assertEquals("布丁", main.findViewById<TextView>(R.id.tv_pet_bar_name).text.toString())
    }

    @Test
    fun wizardKeepsChoicesWhenRecreatedAndItsAvatarCopy() {
        val controller = launch(PetProfileWizardActivity::class.java)
        var wizard = controller.get()
        // The picker's grant ends with the wizard, so the picked image is kept as a copy.
        val picked = Uri.parse("content://picker/avatar.png")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The content URI is served from the in-memory PNG, which is a 4×4 green bitmap.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png.toByteArray()) }
        wizard.findViewById<View>(R.id.btn_wizard_avatar).performClick()
        // The avatar button starts a picker for a result, and that result is delivered by hand
        // with the picked URI.
        shadowOf(wizard).receiveResult(shadowOf(wizard).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(picked))
        wizard.findViewById<EditText>(R.id.et_wizard_name).setText("布丁")
        wizard.findViewById<View>(R.id.btn_wizard_species_cat).performClick()
        // One tap on the gender button sets gender 1.
        wizard.findViewById<View>(R.id.btn_wizard_gender).performClick()
        wizard.findViewById<View>(R.id.btn_wizard_birthday_pick).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar months count from 0, so month 0 is January.
            updateDate(2024, 0, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        // Recreating after every choice checks that all of them survive, the avatar copy included.
        controller.recreate()
        wizard = controller.get()
        // Four presses of next after recreation are enough to save the pet.
        repeat(4) { wizard.findViewById<View>(R.id.btn_wizard_next).performClick() }

        val pet = PetProfileStore.getCurrentProfile()!!
        assertEquals(listOf("布丁", "cat", 1), listOf(pet.name, pet.species, pet.gender))
        assertEquals(Calendar.getInstance().apply { set(2024, 0, 15, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis,
            pet.birthdayMs)
        assertTrue(pet.avatar.startsWith("file://") && File(URI(pet.avatar)).exists())
        // Editing the pet shows that avatar.
        val edit = launch(PetProfileWizardActivity::class.java,
            Intent(app, PetProfileWizardActivity::class.java).putExtra(PetProfileWizardActivity.EXTRA_PROFILE_ID, pet.id)).get()
        val shown = edit.findViewById<ImageView>(R.id.iv_wizard_avatar)
        // The avatar loads asynchronously; the centre pixel of an 8×8 scaled copy turns green once
        // it is shown.
        waitUntil { shown.drawable.toBitmap(8, 8).getPixel(4, 4) == Color.GREEN }
    }

    @Test
    fun wizardRequiresAName() {
        val wizard = launch(PetProfileWizardActivity::class.java).get()
        val name = wizard.findViewById<EditText>(R.id.et_wizard_name)
        name.setText("   ")
        wizard.findViewById<View>(R.id.btn_wizard_next).performClick()

        // A blank name sets an error on the field, and the wizard stays on step 1 of 4 with step 1
        // visible.
        assertEquals(string(R.string.wizard_name_required), name.error.toString())
        assertEquals(string(R.string.wizard_step_indicator, 1, 4),
            wizard.findViewById<TextView>(R.id.tv_step_indicator).text.toString())
        assertEquals(View.VISIBLE, wizard.findViewById<View>(R.id.ll_step_1).visibility)
    }
}
