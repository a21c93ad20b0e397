/*
 * Keeps the pet's name, a list of memo records and a reminder count in MMKVStore, with the records
 * stored as one Gson JSON array under a single key. Every change to the records reads the whole
 * list through getRecords, edits it in memory and writes all of it back through persist. Reads
 * always come back sorted newest first. Streak counting turns creation times into local
 * calendar-day numbers and walks backwards from today or yesterday.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.data.RecordItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.TimeZone
import java.util.UUID

/**
 * 轻量宠物备忘 —— 记录 + 待办提醒条数。
 */
object PetMemoStore {

    const val DEFAULT_PET_NAME = "栗子"

    private const val KEY_RECORDS = "petmemo_records"
    private const val KEY_REMINDERS = "petmemo_reminders"
    private const val KEY_PET_NAME = "petmemo_pet_name"

    private val gson = Gson()

    fun getPetName(): String {
        val name = MMKVStore.getString(KEY_PET_NAME)
        // A stored name that is blank or only whitespace falls back to the default name.
        return name.ifBlank { DEFAULT_PET_NAME }
    }

    fun savePetName(name: String): Boolean {
        val trimmed = name.trim()
        // Whitespace-only input returns false and leaves the stored name as it was.
        if (trimmed.isEmpty()) return false
        MMKVStore.putString(KEY_PET_NAME, trimmed)
        return true
    }

    fun getRecords(): List<RecordItem> {
        val json = MMKVStore.getString(KEY_RECORDS)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<RecordItem>>() {}.type
        // JSON that fails to parse gives an empty list instead of an exception. Sorting happens on
        // every read, so the order the records were stored in does not matter.
        return (runCatching { gson.fromJson<List<RecordItem>>(json, type) }
            .getOrNull() ?: emptyList())
            .sortedByDescending { it.createdAt }
    }

    fun addRecord(content: String, createdAt: Long = System.currentTimeMillis()): RecordItem {
        val item = RecordItem(
            id = UUID.randomUUID().toString(),
            content = content.trim(),
            createdAt = createdAt
        )
        // Putting the item at the front is only a convenience. A record added with an older
        // createdAt still lands in its time order on the next read.
        val list = getRecords().toMutableList().apply { add(0, item) }
        persist(list)
        return item
    }

    fun deleteRecord(id: String) {
        // An id that matches nothing still rewrites the same list.
        val list = getRecords().filterNot { it.id == id }
        persist(list)
    }

    private fun persist(records: List<RecordItem>) {
        MMKVStore.putString(KEY_RECORDS, gson.toJson(records))
    }

    /** 待提醒条数，不小于 0。 */
    fun getPendingReminderCount(): Int = MMKVStore.getInt(KEY_REMINDERS, 0).coerceAtLeast(0)

    /**
     * 连续记录天数：以今天（今天无记录则以昨天）为起点，往前数到出现第一个没有记录的日历日为止。
     * [times] 默认取备忘记录的创建时间。
     */
    fun getContinuousDays(times: List<Long> = getRecords().map { it.createdAt }): Int {
        if (times.isEmpty()) return 0
        // This reduces the times to distinct day numbers.
        val daySet = times.map { dayIndex(it) }.toSortedSet().toList().reversed()
        val today = dayIndex(System.currentTimeMillis())
        val yesterday = today - 1
        // Example: records on yesterday and the day before, with none today, start the cursor at
        // yesterday and give 2. If the latest record is three days old, the result is 0.
        var cursor = when {
            daySet.contains(today) -> today
            daySet.contains(yesterday) -> yesterday
            else -> return 0
        }
        var count = 0
        while (daySet.contains(cursor)) {
            count++
            cursor -= 1
        }
        return count
    }

    /** 本地时区下的连续日序号，跨年时前后两天也相差 1。 */
    private fun dayIndex(timeMillis: Long): Long {
        val tz = TimeZone.getDefault()
        // Adding the zone offset turns UTC milliseconds into local wall-clock time before dividing
        // by one day. At UTC+8, 17:00 UTC becomes hour 25 and so counts as the next local day.
        // floorDiv keeps times before 1970 on the correct day.
        return (timeMillis + tz.getOffset(timeMillis)).floorDiv(86_400_000L)
    }
}
