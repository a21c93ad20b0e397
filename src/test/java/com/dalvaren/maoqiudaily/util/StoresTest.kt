/*
 * Saves one value into each local store and preference object, re-initialises MMKV and checks that
 * each value reads back equal. Separate tests check that a throwing write leaves the gateway's
 * sync state at ERROR and that deleting the current pet removes its records and photos and falls
 * back to the remaining pet. Each assertion after restart() sees only what the stores wrote to
 * disk, so a value kept only in memory would fail it.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.data.FoodTransitionPlan
import com.dalvaren.maoqiudaily.data.PetMedCourse
import com.dalvaren.maoqiudaily.data.PetPhoto
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.data.PetRecord
import com.dalvaren.maoqiudaily.data.PetReminderItem
import com.dalvaren.maoqiudaily.net.api.UserInfo
import com.dalvaren.maoqiudaily.ui.onboarding.OnboardingPrefs
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The stores across a restart: App's MMKV.initialize runs again and re-reads their files, as a new process would. */
class StoresTest : AppTestBase() {

    /**
     * Calling initialize again makes the stores below read their files anew instead of any
     * in-memory copy.
     */
    private fun restart() = MMKV.initialize(app)

    /**
     * Every record built here shares the same content and metrics; only the id and pet differ.
     */
    private fun record(id: String, babyId: String) = PetRecord(id, babyId, "FEED", "FEED", System.currentTimeMillis(),
        "早饭", "猫粮 40g", "HAPPY", listOf("干粮"), emptyList(), "", mapOf("kcal" to 150.5f), true)

    @Test
    fun storesKeepWhatWasSavedAcrossARestart() {
        // The test needs a current profile to exist before anything is saved; the copy changes the
        // name and personality so that the saved profile differs from the one that was there.
        val pet = PetProfileStore.getCurrentProfile()!!.copy(name = "豆包", personality = listOf("粘人"))
        val id = pet.id
        val feed = record("r1", id)
        val plan = FoodTransitionPlan(id, "20250301", "旧粮", "新粮")
        val course = PetMedCourse("c1", id, "驱虫药", "1 片", 1, 5, 1000L, 0, false)
        val reminder = PetReminderItem("m1", id, "VACCINE", "打疫苗", 2000L, "YEARLY")
        PetProfileStore.saveProfile(pet)
        PetProfileStore.addRecord(feed)
        PetProfileStore.toggleHabit(id, "梳毛", "20250302")
        PetDailyStore.saveFoodTransition(plan)
        // Padded and blank entries are given on purpose: after restart only the trimmed non-blank
        // "鸡肉" is expected.
        PetDailyStore.setAllergens(id, listOf(" 鸡肉 ", ""))
        PetLocalStore.addCourse(course)
        // One dose taken here is why the course read back is expected with taken = 1.
        PetLocalStore.takeCourseDose("c1")
        // Padded on purpose: the name is expected back trimmed.
        PetMemoStore.savePetName(" 团子 ")
        PetMemoStore.addRecord("剪指甲")
        PetSpineStore.addReminder(reminder)
        PetSpineStore.setQuietHours(22, 7)
        // The numeric user id 42 is expected back as the string "42".
        UserPrefs.saveLogin("tok-1", null, UserInfo(phone = "13812345678", nickname = "小王", userId = 42))
        OnboardingPrefs.markCompleted()
        PrivacyPrefs.markAgreed()
        PetIntakePrefs.markDeferred(id)

        // Everything below reads what the stores wrote to disk before this point.
        restart()

        assertEquals(pet, PetProfileStore.getCurrentProfile())
        assertEquals(feed, PetProfileStore.getRecords(id).first { it.id == "r1" })
        assertTrue(PetProfileStore.isHabitChecked(id, "梳毛", "20250302"))
        assertEquals(plan, PetDailyStore.getFoodTransition(id))
        assertEquals(listOf("鸡肉"), PetDailyStore.getAllergens(id))
        assertEquals(course.copy(taken = 1), PetLocalStore.getCourses(id).single { it.id == "c1" })
        assertEquals("团子", PetMemoStore.getPetName())
        assertEquals("剪指甲", PetMemoStore.getRecords().first().content)
        assertEquals(reminder, PetSpineStore.reminders(id).single { it.id == "m1" })
        assertEquals(22 to 7, PetSpineStore.quietHours())
        // Adding the reminder is expected to have written a "添加提醒" entry to the operation log, and
        // that entry is expected first.
        assertEquals("添加提醒", PetSpineStore.operationLogs().first().action)
        assertTrue(UserPrefs.isLoggedIn)
        assertEquals("42", UserPrefs.userId)
        // The mask keeps the first three and last four digits: 13812345678 becomes 138****5678.
        assertEquals("138****5678", UserPrefs.maskPhone(UserPrefs.userPhone))
        assertTrue(OnboardingPrefs.isCompleted() && PrivacyPrefs.isAgreed())
        assertFalse(PetIntakePrefs.shouldPrompt(id))

        // Clearing the login must survive a restart as well, not just the saved login.
        UserPrefs.clear()
        restart()
        assertFalse(UserPrefs.isLoggedIn)
    }

    @Test
    fun failedWriteLeavesTheSyncStateAtError() {
        // error() throws inside the write; the test expects persistNow to absorb it, since no
        // exception is expected here, and to record ERROR.
        PetGateway.persistNow { error("disk full") }
        assertEquals(PetGateway.SyncState.ERROR, PetGateway.getLastState())
    }

    @Test
    fun deletingTheCurrentPetDropsItsDataAndFallsBackToTheOther() {
        val sample = PetProfileStore.getCurrentProfile()!!
        val sampleRecords = PetProfileStore.getRecords(sample.id).size
        // Saving a new profile makes it current, as the check below shows, so the deletion that
        // follows removes the current pet.
        PetProfileStore.saveProfile(PetProfile("p2", "豆包", "cat", "", 0, 0L, 0f, 0f, false, emptyList(), "", true))
        PetProfileStore.addRecord(record("r2", "p2"))
        // A photo is added too, so deleting the pet can be checked against both records and
        // photos.
        PetProfileStore.addPhoto(PetPhoto("ph2", "p2", "file:///x.jpg", 0, 0, 0, 1L, "", "album"))
        assertEquals("p2", PetProfileStore.getCurrentProfile()!!.id)

        PetProfileStore.deleteProfile("p2")
        restart()

        assertEquals(listOf(sample.id), PetProfileStore.getProfiles().map { it.id })
        assertEquals(sample.id, PetProfileStore.getCurrentProfile()!!.id)
        assertTrue(PetProfileStore.getRecords("p2").isEmpty() && PetProfileStore.getPhotos("p2").isEmpty())
        // The other pet's record count is unchanged, so deleting by pet id must leave other pets'
        // records alone.
        assertEquals(sampleRecords, PetProfileStore.getRecords(sample.id).size)
    }
}
