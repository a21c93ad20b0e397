/*
 * Keeps pet reminders, memorial entries, an operation log, family members, the active member and
 * quiet hours in MMKVStore as strings, with each list stored as one Gson JSON array under its own
 * key. Every list change reads the whole array, changes it in memory and writes all of it back.
 * Adding a reminder or archiving a memorial also records an entry through logOp. logOp and
 * activeRole first call ensureDefaultMember, which seeds an admin member on first use.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.data.FamilyMemberProfile
import com.dalvaren.maoqiudaily.data.FamilyRole
import com.dalvaren.maoqiudaily.data.OperationLogEntry
import com.dalvaren.maoqiudaily.data.PetMemorialEntry
import com.dalvaren.maoqiudaily.data.PetRecord
import com.dalvaren.maoqiudaily.data.PetReminderItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/** 宠物提醒/纪念/操作日志/家庭成员/勿扰 — MMKV 持久化 */
object PetSpineStore {
    private const val KEY_REMINDERS = "spine_reminders"
    private const val KEY_MEMORIAL = "spine_memorial"
    private const val KEY_OP_LOG = "spine_op_log"
    private const val KEY_MEMBERS = "spine_family_members"
    private const val KEY_ACTIVE_MEMBER = "spine_active_member"
    private const val KEY_DND = "spine_dnd_quiet"
    private val gson = Gson()

    /* ---------- 提醒 ---------- */

    fun reminders(babyId: String): List<PetReminderItem> =
        readList<PetReminderItem>(KEY_REMINDERS).filter { it.babyId == babyId || babyId.isBlank() }.sortedBy { it.dueAt }

    /**
     * Drops any reminder with the same id before adding, so re-adding an edited item replaces it
     * instead of duplicating it.
     */
    fun addReminder(item: PetReminderItem) {
        val list = readList<PetReminderItem>(KEY_REMINDERS).toMutableList()
        list.removeAll { it.id == item.id }
        list.add(item)
        writeList(KEY_REMINDERS, list)
        logOp("添加提醒", item.title)
    }

    /**
     * An unknown id leaves every item unchanged, but the list is still rewritten; nothing is
     * logged.
     */
    fun completeReminder(id: String) {
        val list = readList<PetReminderItem>(KEY_REMINDERS).map {
            if (it.id == id) it.copy(done = true) else it
        }
        writeList(KEY_REMINDERS, list)
    }

    fun snoozeReminder(id: String, untilMs: Long) {
        val list = readList<PetReminderItem>(KEY_REMINDERS).map {
            if (it.id == id) it.copy(snoozeUntil = untilMs) else it
        }
        writeList(KEY_REMINDERS, list)
    }

    fun todayDue(babyId: String, now: Long = System.currentTimeMillis()): List<PetReminderItem> {
        // The window includes overdue items and anything due within 24 h (86,400,000 ms) of now; a
        // snoozed item comes back once snoozeUntil is at or before now.
        val end = now + 24 * 3600_000L
        return reminders(babyId).filter {
            !it.done && it.dueAt <= end && it.snoozeUntil <= now
        }
    }

    /* ---------- 纪念档案 ---------- */

    fun memorials(): List<PetMemorialEntry> = readList(KEY_MEMORIAL)

    fun isMemorial(babyId: String): Boolean = memorials().any { it.babyId == babyId }

    fun archiveMemorial(babyId: String, day: String) {
        // Removes any earlier entry for this pet, so each babyId has at most one memorial entry,
        // stamped with the current time.
        val list = memorials().filter { it.babyId != babyId }.toMutableList()
        list.add(PetMemorialEntry(babyId, System.currentTimeMillis(), day))
        writeList(KEY_MEMORIAL, list)
        logOp("纪念档案", babyId)
    }

    /* ---------- 操作日志 ---------- */

    fun operationLogs(limit: Int = 30): List<OperationLogEntry> =
        readList<OperationLogEntry>(KEY_OP_LOG).take(limit)

    fun logOp(action: String, detail: String) {
        // Seeding first means the log attributes entries to "member_admin" on a fresh install.
        ensureDefaultMember()
        val entry = OperationLogEntry(
            UUID.randomUUID().toString(),
            activeMemberId(),
            action,
            detail.take(120),
            System.currentTimeMillis()
        )
        val list = readList<OperationLogEntry>(KEY_OP_LOG).toMutableList()
        // Newest entry goes first, so operationLogs(limit) returns the most recent ones; the
        // stored list is capped at 200 entries.
        list.add(0, entry)
        writeList(KEY_OP_LOG, list.take(200))
    }

    /* ---------- 家庭协作 ---------- */

    fun readMembers(): List<FamilyMemberProfile> = readList(KEY_MEMBERS)

    fun saveMembers(list: List<FamilyMemberProfile>) = writeList(KEY_MEMBERS, list)

    /**
     * Falls back to "member_admin" when no member has been stored.
     */
    fun activeMemberId(): String =
        MMKVStore.getString(KEY_ACTIVE_MEMBER).ifBlank { "member_admin" }

    fun setActiveMember(id: String) {
        MMKVStore.putString(KEY_ACTIVE_MEMBER, id)
    }

    fun ensureDefaultMember() {
        // Seeds only when the member list is empty; an existing active member is left alone.
        if (readMembers().isNotEmpty()) return
        saveMembers(
            listOf(
                FamilyMemberProfile("member_admin", "管理员", FamilyRole.ADMIN.name),
            )
        )
        setActiveMember("member_admin")
    }

    fun activeRole(): FamilyRole {
        ensureDefaultMember()
        val id = activeMemberId()
        // An unknown member id and a role string that is not a FamilyRole name both resolve to
        // ADMIN.
        val raw = readMembers().firstOrNull { it.id == id }?.role ?: FamilyRole.ADMIN.name
        return runCatching { FamilyRole.valueOf(raw) }.getOrDefault(FamilyRole.ADMIN)
    }

    fun canViewMedicalAndBilling(): Boolean {
        return when (activeRole()) {
            // Every other role gets false.
            FamilyRole.ADMIN, FamilyRole.MEMBER -> true
            else -> false
        }
    }

    /* ---------- 勿扰 ---------- */

    fun setQuietHours(startHour: Int, endHour: Int) {
        MMKVStore.putString(KEY_DND, "$startHour,$endHour")
    }

    fun quietHours(): Pair<Int, Int>? {
        val raw = MMKVStore.getString(KEY_DND)
        if (raw.isBlank()) return null
        // Expects the "start,end" form written by setQuietHours, e.g. "22,7" gives (22, 7); any
        // other shape or non-integer part gives null. Hours are not range-checked.
        val parts = raw.split(",")
        if (parts.size != 2) return null
        val s = parts[0].toIntOrNull() ?: return null
        val e = parts[1].toIntOrNull() ?: return null
        return s to e
    }

    /* ---------- 检索 ---------- */

    fun searchIndex(query: String, babyId: String, records: List<PetRecord>): List<String> {
        // Matching ignores case on title or content; at most 40 hits, each shown as the title plus
        // the first 40 characters of content.
        if (query.isBlank()) return emptyList()
        val q = query.trim()
        return records.asSequence()
            .filter { babyId.isBlank() || it.babyId == babyId }
            .filter {
                it.title.contains(q, true) || it.content.contains(q, true)
            }
            .take(40)
            .map { "${it.title} · ${it.content.take(40)}" }
            .toList()
    }

    /**
     * Reified T lets the TypeToken carry the element type; unparsable JSON, or JSON that parses to
     * null, yields an empty list.
     */
    private inline fun <reified T> readList(key: String): List<T> {
        val raw = MMKVStore.getString(key)
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<T>>() {}.type
        return runCatching {
            gson.fromJson<List<T>>(raw, type)
        }.getOrNull() ?: emptyList()
    }

    private fun <T> writeList(key: String, list: List<T>) {
        MMKVStore.putString(key, gson.toJson(list))
    }
}
