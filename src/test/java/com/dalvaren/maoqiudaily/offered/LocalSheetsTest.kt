/*
 * Drives each LocalSheets form the way a screen would: open it on a launched MainActivity, fill
 * its fields through submit, then read what landed in PetLocalStore, PetProfileStore or
 * PetDailyStore. Every form takes the onSaved callback, whose calls are counted in saved, so the
 * counts show which confirms actually stored something. newRecords hides the starter records
 * seeded for the current pet, so only records made by the test are seen. PetSheets.confirm is
 * checked for running its action only from the OK button.
 */
package com.dalvaren.maoqiudaily.offered

import android.view.View
import android.widget.LinearLayout
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.ui.common.LocalSheets
import com.dalvaren.maoqiudaily.ui.common.PetSheets
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.util.PetDailyStore
import com.dalvaren.maoqiudaily.util.PetLocalStore
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** ui.common.LocalSheets' forms and PetSheets.confirm, hosted by MainActivity as a caller would. */
class LocalSheetsTest : AppTestBase() {

    private lateinit var host: MainActivity
    private lateinit var babyId: String
    /**
     * Shared by all the forms in a test; JUnit builds a new instance for each test, so each test
     * starts at zero.
     */
    private var saved = 0
    private val onSaved: () -> Unit = { saved++ }

    @Before
    fun openHost() {
        host = launch(MainActivity::class.java).get()
        idle()
        // A current profile exists right after launch, so its id is the pet that every form is
        // opened for.
        babyId = PetProfileStore.getCurrentProfile()!!.id
    }

    /** The form now showing: its field count, its values typed in order, then its confirm button. */
    private fun submit(vararg values: String) {
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(dialog.isShowing)
        val fields = dialog.findViewById<LinearLayout>(R.id.ll_sheet_fields)!!
        // Fails early if the form has a different number of fields than values given, which also
        // pins each form's field order.
        assertEquals(values.size, fields.childCount)
        values.forEachIndexed { i, v -> (fields.getChildAt(i) as TextInputLayout).editText!!.setText(v) }
        dialog.findViewById<View>(R.id.btn_sheet_confirm)!!.performClick()
        idle()
        // Confirming closes the sheet, and it does so even when an empty value means nothing is
        // saved.
        assertFalse(dialog.isShowing)
    }

    private fun newRecords(category: String) =
        PetProfileStore.getRecords(babyId).filter { it.category == category && !it.id.startsWith("starter_") }

    @Test
    fun medicalCaseAndCourseFormsSaveIntoLocalStore() {
        LocalSheets.showMedicalCase(host, babyId, "就诊", "保存", onSaved)
        // The cost text is trimmed and parsed, so " 120.5 " becomes 120.5.
        submit("宠物医院", "咳嗽", " 120.5 ")
        val case = PetLocalStore.getCases(babyId).single { it.hospital == "宠物医院" }
        assertEquals("咳嗽", case.complaint)
        assertEquals(120.5f, case.cost)

        LocalSheets.showMedCourse(host, babyId, "用药", "保存", onSaved)
        // The form asks for 2 doses per day over 0 days; the stored course has days 1, so a zero
        // length is raised to one day.
        submit("阿莫西林", "半片", "2", "0")
        val course = PetLocalStore.getCourses(babyId).single { it.drug == "阿莫西林" }
        assertEquals(2, course.perDay)
        assertEquals(1, course.days)
        // The second of two doses finishes the course, which is then archived.
        LocalSheets.takeMedCourseDose(host, course.id, "已服用")
        assertFalse(PetLocalStore.getCourses(babyId).single { it.id == course.id }.archived)
        LocalSheets.takeMedCourseDose(host, course.id, "已服用")
        assertTrue(PetLocalStore.getCourses(babyId).single { it.id == course.id }.archived)
        // takeMedCourseDose shows the passed text as a toast and gets no onSaved, so saved counts
        // just the two forms.
        assertEquals("已服用", ShadowToast.getTextOfLatestToast())
        assertEquals(2, saved)
    }

    @Test
    fun careFormsSaveAndSkipEmptyTitles() {
        LocalSheets.showCareSchedule(host, babyId, "护理计划", "保存", onSaved)
        // The empty title falls back to the sheet title, and the non-numeric interval falls back
        // to 30 days.
        submit("", "abc")
        val schedule = PetProfileStore.getSchedules(babyId).single { it.title == "护理计划" }
        assertEquals(30, schedule.intervalDays)
        LocalSheets.markScheduleDone(schedule)
        assertTrue(PetProfileStore.getSchedules(babyId).single { it.id == schedule.id }.done)

        LocalSheets.showGrowthTarget(host, babyId, "目标", "保存", onSaved)
        submit("5.5")
        assertEquals(5.5f, PetLocalStore.getTargets(babyId).single().value)

        // An empty prep item or milestone saves nothing and reports nothing.
        val seeded = PetLocalStore.getPrepItems(babyId, "CLINIC").size
        LocalSheets.showPrepItem(host, babyId, "CLINIC", "准备", "保存", onSaved)
        submit("")
        LocalSheets.showMilestone(host, babyId, "里程碑", "保存", onSaved)
        submit("")
        // Still 2: only the schedule and the target have called onSaved.
        assertEquals(2, saved)
        assertEquals(seeded, PetLocalStore.getPrepItems(babyId, "CLINIC").size)

        LocalSheets.showPrepItem(host, babyId, "CLINIC", "准备", "保存", onSaved)
        submit("病历本")
        LocalSheets.showPrepItem(host, babyId, "CLINIC", "准备", "保存", onSaved)
        submit("牵引绳")
        // Each new item goes last.
        assertEquals(listOf("病历本" to seeded, "牵引绳" to seeded + 1),
            PetLocalStore.getPrepItems(babyId, "CLINIC").drop(seeded).map { it.title to it.sortOrder })
        LocalSheets.showMilestone(host, babyId, "里程碑", "保存", onSaved)
        submit("第一次握手")
        assertTrue(PetProfileStore.getMilestones(babyId).any { it.title == "第一次握手" })
        // Five saves: the schedule, the target, the two prep items and the milestone.
        assertEquals(5, saved)
    }

    @Test
    fun habitFormsClampAndFeedingCheckInAsksForDetails() {
        LocalSheets.showHabitName(host, babyId, "20250101", "新习惯", "保存", onSaved)
        submit("刷牙", "10")
        // A per-day count of 10 is stored as 6.
        assertEquals(6, PetDailyStore.getHabitPlans(babyId).single { it.name == "刷牙" }.perDay)

        LocalSheets.showHabitCheckIn(host, babyId, "刷牙", "20250101", "换粮第2天", onSaved)
        // The message argument is toasted when the check-in form opens, before anything is typed.
        assertEquals("换粮第2天", ShadowToast.getTextOfLatestToast())
        submit("两分钟", "爸爸")
        assertTrue(PetProfileStore.isHabitChecked(babyId, "刷牙", "20250101"))
        // The second field's value becomes the record's only tag.
        assertEquals(listOf("爸爸"), newRecords("刷牙").single().tags)

        // A feeding check-in is stored, then a second form takes the food's details.
        LocalSheets.showHabitCheckIn(host, babyId, "喂食", "20250101", null, onSaved)
        submit("鸡肉粮", "妈妈")
        assertTrue(PetProfileStore.isHabitChecked(babyId, "喂食", "20250101"))
        assertEquals(2, saved)
        val detail = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val fields = detail.findViewById<LinearLayout>(R.id.ll_sheet_fields)!!
        // The details form opens prefilled with the food name from the check-in.
        assertEquals("鸡肉粮", (fields.getChildAt(0) as TextInputLayout).editText!!.text.toString())
        submit("鸡肉粮", "250", "360", "妈妈")
        val feed = newRecords("FEED").single()
        // The inputs 250 and 360 give 900, which equals 250 × 360 / 100.
        assertEquals(900f, feed.metrics["kcal"])
        assertEquals(3, saved)
    }

    @Test
    fun feedingFormsWarnOnAllergenAndStartTransition() {
        LocalSheets.showAllergens(host, babyId, onSaved)
        submit("鸡肉, 牛肉、、")
        // Both kinds of comma split the text; the pieces are trimmed and empty ones dropped.
        assertEquals(listOf("鸡肉", "牛肉"), PetDailyStore.getAllergens(babyId))

        LocalSheets.showFeeding(host, babyId, onSaved)
        submit("鸡肉冻干", "50", "", "妈妈", "是")
        // The name contains a saved allergen, so a warning is toasted, yet the record is still
        // stored, as a SNACK.
        assertEquals("粮品名与忌口重复，请再看一眼", ShadowToast.getTextOfLatestToast())
        val snack = newRecords("SNACK").single()
        assertEquals("鸡肉冻干", snack.title)
        // The empty third field leaves kcal at 0.
        assertEquals(0f, snack.metrics["kcal"])

        LocalSheets.showFoodTransition(host, babyId, "20250101", onSaved)
        submit("旧粮A", "新粮B")
        val plan = PetDailyStore.getFoodTransition(babyId)!!
        assertEquals("新粮B", plan.newFood)
        // Three days after the start day the pair is (3, 0.5).
        assertEquals(3 to 0.5f, PetDailyStore.foodTransitionRatio(babyId, "20250104"))
        assertEquals(3, saved)
    }

    @Test
    fun diaryFormsSaveRecordsAndTrainingLog() {
        LocalSheets.showWalkFinish(host, babyId, 45, 10, onSaved)
        submit("2.5", "雨天", "正常", "很好", "31")
        val walk = newRecords("WALK").single()
        // The content ends with this hint for these inputs; the distance is parsed from the first
        // field.
        assertTrue(walk.content.endsWith("时长偏长，天热时注意补水"))
        assertEquals(2.5f, walk.metrics["distance"])

        LocalSheets.showBehaviorLog(host, babyId, onSaved)
        submit("吠叫", "门铃", "减轻", "叫了两声")
        // The second and fourth fields are joined with " · ".
        assertEquals("门铃 · 叫了两声", newRecords("BEHAVIOR").single().content)

        LocalSheets.showDiaryQuick(host, babyId, onSaved)
        submit("晒太阳", "超开心")
        // The mood option 超开心 is stored as HAPPY.
        assertEquals("HAPPY", newRecords("DIARY").single { it.content == "晒太阳" }.mood)

        LocalSheets.showTrainingLog(host, babyId, "20250101", onSaved)
        submit("召回", "15", "是", "")
        val log = PetDailyStore.getTrainingLogs(babyId).single { it.skill == "召回" }
        assertEquals(15, log.durationMin)
        // The answer 是 sets success, and the empty last field is accepted.
        assertTrue(log.success)
        assertEquals(4, saved)
    }

    @Test
    fun noFormWithoutPetAndCancelSavesNothing() {
        val before = PetProfileStore.getRecords().size
        val shown = ShadowDialog.getShownDialogs().size
        LocalSheets.showDiaryQuick(host, "", onSaved)
        // A blank pet id shows no dialog at all.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        LocalSheets.showDiaryQuick(host, babyId, onSaved)
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        dialog.findViewById<View>(R.id.btn_sheet_cancel)!!.performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Cancel closes the form without saving or calling onSaved.
        assertEquals(before, PetProfileStore.getRecords().size)
        assertEquals(0, saved)
    }

    @Test
    fun confirmRunsOnlyFromOk() {
        PetSheets.confirm(host, "清空", "确定清空？", "清空") { saved++ }
        val first = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertEquals("确定清空？", first.findViewById<android.widget.TextView>(R.id.tv_confirm_message)!!.text)
        first.findViewById<View>(R.id.btn_confirm_cancel)!!.performClick()
        assertFalse(first.isShowing)
        // Cancel closes the dialog without running the action.
        assertEquals(0, saved)

        PetSheets.confirm(host, "清空", "确定清空？", "清空") { saved++ }
        val second = ShadowDialog.getLatestDialog() as BottomSheetDialog
        second.findViewById<View>(R.id.btn_confirm_ok)!!.performClick()
        assertFalse(second.isShowing)
        // OK closes the dialog and runs the action once.
        assertEquals(1, saved)
    }
}
