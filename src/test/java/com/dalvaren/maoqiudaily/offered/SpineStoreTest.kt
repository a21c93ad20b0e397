/*
 * Exercises PetSpineStore's reminder list and its today-due window at a fixed instant, plus
 * memorial archiving and quiet hours. Each result is checked through the store's own read methods.
 */
package com.dalvaren.maoqiudaily.offered

import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.data.PetReminderItem
import com.dalvaren.maoqiudaily.util.PetSpineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** util.PetSpineStore: reminders and what is due today, memorial archive, quiet hours. */
class SpineStoreTest : AppTestBase() {

    private val hour = 3_600_000L

    @Test
    fun todayDueTakesOverdueAndNext24HoursButNotDoneOrSnoozed() {
        val now = 1_700_000_000_000L
        fun add(id: String, due: Long, baby: String = "b1") =
            PetSpineStore.addReminder(PetReminderItem(id, baby, "VACCINE", "提醒$id", due, "NONE"))
        add("late", now - 48 * hour)
        add("soon", now + 23 * hour)
        add("later", now + 25 * hour)
        add("done", now)
        add("snoozed", now + hour)
        add("other", now, baby = "b2")
        add("soon", now + 2 * hour) // same id replaces the first one
        PetSpineStore.completeReminder("done")
        PetSpineStore.snoozeReminder("snoozed", now + 3 * hour)

        // reminders lists b1's items by due time; the replaced soon is now 2 hours ahead, and b2's
        // item is absent.
        assertEquals(listOf("late", "done", "snoozed", "soon", "later"), PetSpineStore.reminders("b1").map { it.id })
        // The window takes anything overdue and anything up to 24 hours ahead; done is excluded,
        // snoozed is hidden until now + 3 h, and later at 25 h is outside.
        assertEquals(listOf("late", "soon"), PetSpineStore.todayDue("b1", now).map { it.id })
        // Three hours on, the snooze has ended and later is 22 hours away, so both join.
        assertEquals(listOf("late", "snoozed", "soon", "later"), PetSpineStore.todayDue("b1", now + 3 * hour).map { it.id })
        assertEquals("添加提醒", PetSpineStore.operationLogs(1).single().action)
    }

    @Test
    fun memorialKeepsOneEntryPerPetAndQuietHoursRoundTrip() {
        assertFalse(PetSpineStore.isMemorial("b1"))
        PetSpineStore.archiveMemorial("b1", "20240101")
        // A second archive for b1 replaces the first, leaving one memorial with the later day.
        PetSpineStore.archiveMemorial("b1", "20240202")
        assertTrue(PetSpineStore.isMemorial("b1"))
        assertFalse(PetSpineStore.isMemorial("b2"))
        assertEquals(listOf("20240202"), PetSpineStore.memorials().map { it.memorialDay })
        assertEquals("纪念档案", PetSpineStore.operationLogs(1).single().action)

        assertNull(PetSpineStore.quietHours())
        // Start 22 and end 7 are kept as given, even though the span crosses midnight.
        PetSpineStore.setQuietHours(22, 7)
        assertEquals(22 to 7, PetSpineStore.quietHours())
    }
}
