/*
 * Stores each pet's daily-care settings (habit plans, food transition, allergens, socialization
 * checklist, training logs) as JSON in MMKVStore, one fixed key per kind, with every entry tagged
 * by babyId. Each write reads the whole stored list for its key, changes it in memory and writes
 * all of it back. Walk, behavior and calorie views are not stored: they filter PetRecord lists
 * that the caller passes in. Call ensureDefaults first so that a new pet starts with habit plans
 * and checklist items.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.data.FoodTransitionPlan
import com.dalvaren.maoqiudaily.data.HabitPlan
import com.dalvaren.maoqiudaily.data.PetRecord
import com.dalvaren.maoqiudaily.data.SocialCheckItem
import com.dalvaren.maoqiudaily.data.TrainingLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.UUID

/**
 * 每日闭环数据中心。习惯方案 / 食物过渡 / 过敏原 / 社会化 / 训练 / 散步 / 行为日记。
 * 与 PetRecord 并存；PetRecord 存流水事件，本类存习惯常量与衍生视图。
 */
object PetDailyStore {
    private const val KEY_HABIT_PLANS = "yy_habit_plans"
    private const val KEY_FOOD_TRANSITION = "yy_food_transition"
    private const val KEY_ALLERGENS = "yy_allergens"
    private const val KEY_SOCIAL = "yy_social_checks"
    private const val KEY_TRAINING = "yy_training_logs"
    private val gson = Gson()

    /**
     * ensureDefaults matches "喂食" by exact text to give it two feedings a day and the MORNING
     * slot, so renaming that entry changes those defaults.
     */
    private val defaultHabitNames = listOf("喂食", "饮水", "排便", "遛弯", "梳毛")
    private val defaultSocialTitles = listOf("接触陌生人", "接触其他狗", "不同地面行走", "听到突发声音", "乘车体验")

    // ===== 习惯方案 =====
    fun ensureDefaults(babyId: String) {
        if (babyId.isBlank()) return
        // Paused plans count too, so pausing every plan does not bring the defaults back.
        if (readList<HabitPlan>(KEY_HABIT_PLANS).none { it.babyId == babyId }) {
            defaultHabitNames.forEachIndexed { i, name ->
                saveHabitPlan(
                    HabitPlan(
                        UUID.randomUUID().toString(), babyId, name,
                        perDay = if (name == "喂食") 2 else 1,
                        slot = when (name) { "喂食" -> "MORNING"; "饮水" -> "NOON"; "遛弯" -> "EVENING"; else -> "ANY" },
                        sortOrder = i,
                        paused = false
                    )
                )
            }
        }
        // Seeds only when the pet has no social items at all, so one user-added item stops all the
        // defaults.
        if (getSocialItems(babyId).isEmpty()) {
            defaultSocialTitles.forEachIndexed { i, title ->
                // Ids carry the pet's id, since items are replaced and toggled by id alone.
                addSocialItem(SocialCheckItem("social_def_${babyId}_$i", babyId, title, false))
            }
        }
    }

    /**
     * Paused plans are left out, and the rest are sorted by ascending sortOrder.
     */
    fun getHabitPlans(babyId: String): List<HabitPlan> =
        readList<HabitPlan>(KEY_HABIT_PLANS).filter { it.babyId == babyId && !it.paused }.sortedBy { it.sortOrder }

    /**
     * Upsert by id: the old copy is removed and the new one appended, so stored order shifts, but
     * readers sort by sortOrder.
     */
    fun saveHabitPlan(plan: HabitPlan) {
        val list = readList<HabitPlan>(KEY_HABIT_PLANS).toMutableList()
        list.removeAll { it.id == plan.id }
        list.add(plan)
        writeList(KEY_HABIT_PLANS, list)
    }

    /** 新增一条习惯方案（默认每天 1 次），排在末尾。 */
    fun addHabitPlan(babyId: String, name: String, perDay: Int = 1) {
        // perDay is clamped to 1..6, so 0 becomes 1 and 10 becomes 6.
        val plan = HabitPlan(
            id = UUID.randomUUID().toString(),
            babyId = babyId,
            name = name.trim(),
            perDay = perDay.coerceIn(1, 6),
            sortOrder = getHabitPlans(babyId).size,
            paused = false
        )
        saveHabitPlan(plan)
    }

    // ===== 食物过渡 =====
    fun getFoodTransition(babyId: String): FoodTransitionPlan? =
        readList<FoodTransitionPlan>(KEY_FOOD_TRANSITION).firstOrNull { it.babyId == babyId && it.active }

    fun saveFoodTransition(plan: FoodTransitionPlan) {
        // Keeps one plan per pet: any earlier plan for this babyId is dropped, active or not.
        val list = readList<FoodTransitionPlan>(KEY_FOOD_TRANSITION).filter { it.babyId != plan.babyId }.toMutableList()
        list.add(plan)
        writeList(KEY_FOOD_TRANSITION, list)
    }

    /** 计算过渡进度：返回 (第几天, 新粮占比 0..1)，没有进行中的过渡返回 null */
    fun foodTransitionRatio(babyId: String, dayKey: String): Pair<Int, Float>? {
        val plan = getFoodTransition(babyId) ?: return null
        if (plan.startDay.isBlank()) return null
        // Day keys three days apart give index 3 and ratio 0.5. Days before the start clamp to 0
        // (0.25), and day 6 or later gives 1.
        val dayIdx = daysBetween(plan.startDay, dayKey).coerceIn(0, 6)
        val ratio = when (dayIdx) { 0, 1 -> 0.25f; 2, 3 -> 0.5f; 4, 5 -> 0.75f; else -> 1f }
        return dayIdx to ratio
    }

    private fun daysBetween(startDay: String, endDay: String): Int {
        fun parse(s: String): Long {
            // Expects an eight-digit year-month-day key, and any other length parses as 0.
            if (s.length != 8) return 0
            val c = Calendar.getInstance()
            // Calendar months are zero-based, hence the minus one.
            c.set(s.substring(0, 4).toInt(), s.substring(4, 6).toInt() - 1, s.substring(6, 8).toInt(), 0, 0, 0)
            c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
        // Rounding keeps a 23- or 25-hour day (daylight-saving change) counting as one day.
        val days = Math.round((parse(endDay) - parse(startDay)) / 86400000.0).toInt()
        // An end before the start counts as day 0.
        return days.coerceAtLeast(0)
    }

    // ===== 过敏原 =====
    fun getAllergens(babyId: String): List<String> {
        val map = readMap(KEY_ALLERGENS)
        return map[babyId] ?: emptyList()
    }

    fun setAllergens(babyId: String, items: List<String>) {
        val map = readMap(KEY_ALLERGENS).toMutableMap()
        // Replaces the pet's whole list, trimming entries and dropping blanks, so passing an empty
        // list clears it.
        map[babyId] = items.map { it.trim() }.filter { it.isNotEmpty() }
        MMKVStore.putString(KEY_ALLERGENS, gson.toJson(map))
    }

    fun foodMatchesAllergen(babyId: String, foodName: String): Boolean {
        if (foodName.isBlank()) return false
        // Matches by case-insensitive substring, so the allergen "chicken" flags "Chicken jerky".
        return getAllergens(babyId).any { foodName.contains(it, ignoreCase = true) }
    }

    // ===== 社会化 =====
    fun getSocialItems(babyId: String): List<SocialCheckItem> =
        readList<SocialCheckItem>(KEY_SOCIAL).filter { it.babyId == babyId }

    fun addSocialItem(item: SocialCheckItem) {
        val list = readList<SocialCheckItem>(KEY_SOCIAL).toMutableList()
        list.removeAll { it.id == item.id }
        list.add(item)
        writeList(KEY_SOCIAL, list)
    }

    fun toggleSocial(id: String, done: Boolean) {
        val list = readList<SocialCheckItem>(KEY_SOCIAL).map {
            // doneAt becomes the current time when checked and resets to 0 when unchecked. An
            // unknown id writes the list back unchanged.
            if (it.id == id) it.copy(done = done, doneAt = if (done) System.currentTimeMillis() else 0L) else it
        }
        writeList(KEY_SOCIAL, list)
    }

    // ===== 训练记录 =====
    fun getTrainingLogs(babyId: String): List<TrainingLog> =
        readList<TrainingLog>(KEY_TRAINING).filter { it.babyId == babyId }.sortedByDescending { it.createdAt }

    /**
     * Appends without checking ids, and getTrainingLogs returns the newest first by createdAt.
     */
    fun addTrainingLog(log: TrainingLog) {
        val list = readList<TrainingLog>(KEY_TRAINING).toMutableList()
        list.add(log)
        writeList(KEY_TRAINING, list)
    }

    // ===== 散步/遛狗视图（从 PetRecord 过滤） =====
    fun walkRecords(babyId: String, records: List<PetRecord>): List<PetRecord> =
        records.filter { it.babyId == babyId && it.category == "WALK" }.sortedByDescending { it.timestamp }

    fun behaviorRecords(babyId: String, records: List<PetRecord>): List<PetRecord> =
        records.filter { it.babyId == babyId && it.category == "BEHAVIOR" }.sortedByDescending { it.timestamp }

    /**
     * Selects by type "FEED", not category, over records whose timestamp falls on the given day
     * key. A missing kcal metric counts as 0, and the sum is taken in Double before converting
     * back to Float.
     */
    fun todayFeedKcal(babyId: String, records: List<PetRecord>, day: String): Float =
        records.filter { it.babyId == babyId && it.type == "FEED" && PetLocalAnalytics.dayKey(it.timestamp) == day }
            .sumOf { (it.metrics["kcal"] ?: 0f).toDouble() }.toFloat()

    // ===== 通用读写 =====
    private inline fun <reified T> readList(key: String): List<T> {
        val raw = MMKVStore.getString(key)
        // A missing key, bad JSON or a JSON null all yield an empty list. The reified T lets
        // TypeToken keep the element type for Gson.
        if (raw.isBlank()) return emptyList()
        val type = object : TypeToken<List<T>>() {}.type
        return try { gson.fromJson<List<T>>(raw, type) } catch (_: Throwable) { null } ?: emptyList()
    }

    private fun readMap(key: String): Map<String, List<String>> {
        val raw = MMKVStore.getString(key)
        if (raw.isBlank()) return emptyMap()
        val type = object : TypeToken<Map<String, List<String>>>() {}.type
        return try {
            gson.fromJson<Map<String, List<String>>>(raw, type)
        } catch (_: Throwable) { null } ?: emptyMap()
    }

    /**
     * Overwrites the key with the full serialized list.
     */
    private fun <T> writeList(key: String, list: List<T>) { MMKVStore.putString(key, gson.toJson(list)) }
}
