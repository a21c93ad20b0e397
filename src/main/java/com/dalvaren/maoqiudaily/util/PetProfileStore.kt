/*
 * Keeps pet profiles and each pet's records, milestones, photos, habit check-ins and care
 * schedules in MMKVStore, each collection as one Gson-serialized JSON array under its own key.
 * Every read parses the whole array and every write replaces it, so each add, update or delete is
 * a read-modify-write of the full list, and text that is blank or fails to parse reads as an empty
 * list. Items point to a profile through babyId, which deleteProfile and clearStarterData use to
 * remove matching items from all five collections. The current profile is kept as an id under a
 * separate key, and initSample seeds one profile at most once, guarded by a stored flag.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.data.CareSchedule
import com.dalvaren.maoqiudaily.data.HabitCheck
import com.dalvaren.maoqiudaily.data.PetMilestone
import com.dalvaren.maoqiudaily.data.PetPhoto
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.data.PetRecord
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.UUID

object PetProfileStore {
    private const val KEY_PROFILES = "pet_profiles"
    private const val KEY_CURRENT = "pet_current_id"
    private const val KEY_MIGRATED = "pet_profiles_migrated"
    private const val KEY_RECORDS = "pet_records_v2"
    private const val KEY_MILESTONES = "pet_milestones"
    private const val KEY_PHOTOS = "pet_photos"
    private const val KEY_HABITS = "pet_habits"
    private const val KEY_SCHEDULES = "pet_schedules"
    private val gson = Gson()

    /**
     * Name used by initSample when no usable legacy name is given; setSampleName ignores blank
     * input, so an earlier name stays in place.
     */
    private var sampleName: String = "宝贝"
    fun setSampleName(name: String) {
        if (!name.isBlank()) sampleName = name
    }

    // === Profiles ===
    fun getProfiles(): List<PetProfile> =
        MMKVStore.getString(KEY_PROFILES).takeIf { it.isNotBlank() }
            ?.let { runCatching { gson.fromJson<List<PetProfile>>(it, object : TypeToken<List<PetProfile>>() {}.type) }.getOrNull() }
            ?: emptyList()

    /**
     * Falls back to the first stored profile when the stored id is blank or matches none, so it
     * returns null only when no profiles exist.
     */
    fun getCurrentProfile(): PetProfile? {
        val all = getProfiles()
        if (all.isEmpty()) return null
        val id = MMKVStore.getString(KEY_CURRENT)
        return all.firstOrNull { it.id == id } ?: all.first()
    }

    /**
     * Upserts by id: an existing profile is replaced at its position, a new one is appended. The
     * isCurrent flags of other profiles are not changed here; only setCurrent clears them.
     */
    fun saveProfile(profile: PetProfile): PetProfile {
        val list = getProfiles().toMutableList()
        val idx = list.indexOfFirst { it.id == profile.id }
        if (idx >= 0) list[idx] = profile else list.add(profile)
        persistProfiles(list)
        // 如果设了 isCurrent 或没有 current，设为当前
        if (profile.isCurrent || MMKVStore.getString(KEY_CURRENT).isBlank()) {
            MMKVStore.putString(KEY_CURRENT, profile.id)
        }
        return profile
    }

    /**
     * The id is stored before the flags are rewritten, so the flag on the matching profile becomes
     * true and every other flag becomes false. If no profile has this id, the id is still stored
     * and all flags are cleared, and getCurrentProfile then falls back to the first profile.
     */
    fun setCurrent(id: String) {
        MMKVStore.putString(KEY_CURRENT, id)
        // 更新所有 profile 的 isCurrent 标志
        val list = getProfiles().toMutableList()
        list.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { idx ->
            list[idx] = list[idx].copy(isCurrent = true)
        }
        list.forEachIndexed { i, p -> if (p.id != id && p.isCurrent) list[i] = p.copy(isCurrent = false) }
        persistProfiles(list)
    }

    /**
     * Each collection is rewritten even when nothing matches. The current key is removed only when
     * it points at the deleted profile, and getCurrentProfile then falls back to the first
     * remaining one.
     */
    fun deleteProfile(id: String) {
        // 级联删除所有相关数据
        persistProfiles(getProfiles().filter { it.id != id })
        persistRecords(getRecords().filter { it.babyId != id })
        persistMilestones(getMilestones().filter { it.babyId != id })
        persistPhotos(getPhotos().filter { it.babyId != id })
        persistHabits(getHabits().filter { it.babyId != id })
        persistSchedules(getSchedules().filter { it.babyId != id })
        if (MMKVStore.getString(KEY_CURRENT) == id) MMKVStore.remove(KEY_CURRENT)
    }

    private fun persistProfiles(list: List<PetProfile>) {
        MMKVStore.putString(KEY_PROFILES, gson.toJson(list))
    }

    // === Records ===
    fun getRecords(): List<PetRecord> =
        MMKVStore.getString(KEY_RECORDS).takeIf { it.isNotBlank() }
            ?.let { runCatching { gson.fromJson<List<PetRecord>>(it, object : TypeToken<List<PetRecord>>() {}.type) }.getOrNull() }
            ?.sortedByDescending { it.timestamp }
            ?: emptyList()

    /**
     * The unfiltered getRecords sorts by timestamp, newest first, so this per-pet list keeps that
     * order.
     */
    fun getRecords(babyId: String): List<PetRecord> =
        getRecords().filter { it.babyId == babyId }

    fun addRecord(record: PetRecord): PetRecord {
        // The old entry is removed by id and the new one appended, so an update moves the record
        // to the end of the stored array. Reads still sort by timestamp.
        val list = getRecords().toMutableList().apply { removeAll { it.id == record.id }; add(record) }
        persistRecords(list)
        return record
    }

    /**
     * Same upsert as addRecord; a record whose id is not stored yet is added, not rejected.
     */
    fun updateRecord(record: PetRecord) {
        addRecord(record)
    }

    fun deleteRecord(id: String) {
        persistRecords(getRecords().filter { it.id != id })
    }

    private fun persistRecords(list: List<PetRecord>) {
        MMKVStore.putString(KEY_RECORDS, gson.toJson(list))
    }

    // === Milestones ===
    fun getMilestones(): List<PetMilestone> =
        MMKVStore.getString(KEY_MILESTONES).let {
            // Like records and photos, milestones are sorted newest first on read. Habits and
            // schedules keep stored order.
            if (it.isBlank()) emptyList()
            else runCatching { gson.fromJson<List<PetMilestone>>(it, object : TypeToken<List<PetMilestone>>() {}.type) }.getOrNull() ?: emptyList()
        }.sortedByDescending { it.timestamp }

    fun getMilestones(babyId: String): List<PetMilestone> =
        getMilestones().filter { it.babyId == babyId }

    fun addMilestone(m: PetMilestone) {
        val list = getMilestones().toMutableList().apply { removeAll { it.id == m.id }; add(m) }
        persistMilestones(list)
    }

    fun deleteMilestone(id: String) {
        persistMilestones(getMilestones().filter { it.id != id })
    }

    private fun persistMilestones(list: List<PetMilestone>) {
        MMKVStore.putString(KEY_MILESTONES, gson.toJson(list))
    }

    // === Photos ===
    fun getPhotos(): List<PetPhoto> =
        MMKVStore.getString(KEY_PHOTOS).let {
            if (it.isBlank()) emptyList()
            else runCatching { gson.fromJson<List<PetPhoto>>(it, object : TypeToken<List<PetPhoto>>() {}.type) }.getOrNull() ?: emptyList()
        }.sortedByDescending { it.timestamp }

    fun getPhotos(babyId: String): List<PetPhoto> =
        getPhotos().filter { it.babyId == babyId }

    fun addPhoto(p: PetPhoto) {
        val list = getPhotos().toMutableList().apply { removeAll { it.id == p.id }; add(p) }
        persistPhotos(list)
    }

    fun updatePhotoUrl(id: String, url: String) {
        // An unknown id leaves every photo unchanged, but the list is still written back.
        persistPhotos(getPhotos().map { if (it.id == id) it.copy(url = url) else it })
    }

    fun deletePhoto(id: String) {
        persistPhotos(getPhotos().filter { it.id != id })
    }

    private fun persistPhotos(list: List<PetPhoto>) {
        MMKVStore.putString(KEY_PHOTOS, gson.toJson(list))
    }

    // === Habits ===
    fun getHabits(): List<HabitCheck> =
        MMKVStore.getString(KEY_HABITS).let {
            if (it.isBlank()) emptyList()
            else runCatching { gson.fromJson<List<HabitCheck>>(it, object : TypeToken<List<HabitCheck>>() {}.type) }.getOrNull() ?: emptyList()
        }

    fun getHabits(babyId: String): List<HabitCheck> =
        getHabits().filter { it.babyId == babyId }

    fun isHabitChecked(babyId: String, habit: String, day: String): Boolean =
        countHabitChecks(babyId, habit, day) > 0

    /**
     * The count can exceed one because addHabitCheckIn appends a new random id on every call;
     * isHabitChecked only tests for at least one.
     */
    fun countHabitChecks(babyId: String, habit: String, day: String): Int =
        getHabits().count { it.babyId == babyId && it.habit == habit && it.day == day }

    fun addHabitCheckIn(babyId: String, habit: String, day: String) {
        addHabitCheck(
            HabitCheck(UUID.randomUUID().toString(), babyId, habit, day, System.currentTimeMillis())
        )
    }

    /**
     * Removes only the first check-in matching pet, habit and day. If addHabitCheckIn stored two
     * for that day, one toggle leaves the other, and isHabitChecked stays true. Returns the new
     * state: true when a check-in was added.
     */
    fun toggleHabit(babyId: String, habit: String, day: String): Boolean {
        val list = getHabits().toMutableList()
        val idx = list.indexOfFirst { it.babyId == babyId && it.habit == habit && it.day == day }
        if (idx >= 0) { list.removeAt(idx); MMKVStore.putString(KEY_HABITS, gson.toJson(list)); return false }
        else { list.add(HabitCheck(UUID.randomUUID().toString(), babyId, habit, day, System.currentTimeMillis())); MMKVStore.putString(KEY_HABITS, gson.toJson(list)); return true }
    }

    /**
     * Counts consecutive checked days backward. With check-ins for today, yesterday and the day
     * before, but not the day before that, the result is 3. With no check-in today but check-ins
     * for yesterday and the day before, it is 2. A missing yesterday as well gives 0.
     */
    fun habitStreak(babyId: String, habit: String): Int {
        val days = getHabits().filter { it.babyId == babyId && it.habit == habit }.map { it.day }.toSet()
        if (days.isEmpty()) return 0
        var streak = 0
        var date = System.currentTimeMillis()
        // 如果今天已打卡向前算，否则从昨天开始
        if (!days.contains(formatDay(date))) date -= 86400000L
        // Each step moves back one day of milliseconds and compares the yyyyMMdd key from
        // formatDay.
        while (days.contains(formatDay(date))) { streak++; date -= 86400000L }
        return streak
    }

    private fun persistHabits(list: List<HabitCheck>) {
        MMKVStore.putString(KEY_HABITS, gson.toJson(list))
    }

    // === Schedules ===
    fun getSchedules(): List<CareSchedule> =
        MMKVStore.getString(KEY_SCHEDULES).let {
            if (it.isBlank()) emptyList()
            else runCatching { gson.fromJson<List<CareSchedule>>(it, object : TypeToken<List<CareSchedule>>() {}.type) }.getOrNull() ?: emptyList()
        }

    fun getSchedules(babyId: String): List<CareSchedule> =
        getSchedules().filter { it.babyId == babyId }

    fun addSchedule(s: CareSchedule) {
        // Schedules are not sorted on read, so an updated schedule moves to the end of the list
        // getSchedules returns.
        val list = getSchedules().toMutableList().apply { removeAll { it.id == s.id }; add(s) }
        persistSchedules(list)
    }

    fun updateSchedule(s: CareSchedule) = addSchedule(s)

    fun deleteSchedule(id: String) {
        persistSchedules(getSchedules().filter { it.id != id })
    }

    private fun persistSchedules(list: List<CareSchedule>) {
        MMKVStore.putString(KEY_SCHEDULES, gson.toJson(list))
    }

    // 按 id 覆盖写入打卡记录
    fun addHabitCheck(h: HabitCheck) {
        // Habits are not sorted on read, so they come back in insertion order. addHabitCheckIn
        // always passes a new random id, so through that path this always appends.
        val list = getHabits().toMutableList().apply { removeAll { it.id == h.id }; add(h) }
        persistHabits(list)
    }

    // === Starter 模板清理 ===
    /** 清理某宝宝所有 starter_* 模板数据 */
    fun clearStarterData(babyId: String) {
        // Entries whose id starts with starter_ count as template data. Only this pet's entries
        // are removed; starter_ entries of other pets stay.
        persistRecords(getRecords().filterNot { it.babyId == babyId && it.id.startsWith("starter_") })
        persistMilestones(getMilestones().filterNot { it.babyId == babyId && it.id.startsWith("starter_") })
        persistPhotos(getPhotos().filterNot { it.babyId == babyId && it.id.startsWith("starter_") })
        persistHabits(getHabits().filterNot { it.babyId == babyId && it.id.startsWith("starter_") })
        persistSchedules(getSchedules().filterNot { it.babyId == babyId && it.id.startsWith("starter_") })
    }

    /**
     * A pet with no records returns false, as does a pet whose only records are starter_ entries.
     */
    fun hasRealRecords(babyId: String): Boolean =
        getRecords(babyId).any { !it.id.startsWith("starter_") }

    fun initSample(legacyPetName: String? = null) {
        // The flag is set after the first run whether or not a profile was created, so later calls
        // do nothing, even after every profile has been deleted.
        if (MMKVStore.getBoolean(KEY_MIGRATED, false)) return
        if (getProfiles().isEmpty()) {
            // A null or blank legacy name falls back to sampleName. The new profile goes through
            // saveProfile, which makes it current when no current id is stored yet.
            val name = legacyPetName?.takeIf { it.isNotBlank() } ?: sampleName
            // 种子默认 species=dog
            saveProfile(PetProfile(
                UUID.randomUUID().toString(),
                name,
                "dog",
                "",
                0,
                0L,
                0f,
                0f,
                false,
                emptyList(),
                "",
                true
            ))
        }
        MMKVStore.putBoolean(KEY_MIGRATED, true)
    }

    fun formatDay(ms: Long): String {
        // Uses the default time zone, so the same instant can map to different days on devices in
        // different zones.
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        // Calendar.MONTH is zero-based, hence the +1. Zero padding gives a fixed eight-character
        // key, for example year 2 and month index 0 yield 0002 and 01.
        return String.format("%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }
}
