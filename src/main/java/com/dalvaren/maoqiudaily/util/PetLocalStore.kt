/*
 * Stores five kinds of pet records (medical cases, prep items, medication courses, growth targets
 * and behavior tags) as Gson JSON arrays in MMKVStore, one string key per kind. Every change reads
 * the whole list, edits it in memory and writes the whole list back. The add methods are upserts:
 * any record with the same id is dropped and the new one is appended. Per-baby getters filter on
 * babyId, and some also sort or hide archived rows. Dose updates and seed cleanup go through the
 * same read-modify-write path.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.data.PetBehaviorTag
import com.dalvaren.maoqiudaily.data.PetGrowthTarget
import com.dalvaren.maoqiudaily.data.PetMedCourse
import com.dalvaren.maoqiudaily.data.PetMedicalCase
import com.dalvaren.maoqiudaily.data.PetPrepItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object PetLocalStore {
    private const val KEY_CASES = "pet_local_medical_cases"
    private const val KEY_PREP = "pet_local_prep_items"
    private const val KEY_COURSES = "pet_local_med_courses"
    private const val KEY_TARGETS = "pet_local_growth_targets"
    private const val KEY_BEHAVIORS = "pet_local_behavior_tags"

    private val gson = Gson()

    // Blank, unparsable or null JSON all yield an empty list
    private inline fun <reified T> readList(key: String): List<T> {
        val raw = MMKVStore.getString(key)
        if (raw.isBlank()) return emptyList()
        // The reified T lets the TypeToken carry the real element type, so Gson builds typed
        // objects instead of generic maps.
        val type = object : TypeToken<List<T>>() {}.type
        return runCatching {
            gson.fromJson<List<T>>(raw, type)
        }.getOrNull() ?: emptyList()
    }

    // ── 就医存档 ──────────────────────────────────────────────────
    fun getCases(): List<PetMedicalCase> = readList(KEY_CASES)

    /**
     * Cases come back newest first by visitAt, whatever order they are stored in.
     */
    fun getCases(babyId: String): List<PetMedicalCase> =
        readList<PetMedicalCase>(KEY_CASES).filter { it.babyId == babyId }.sortedByDescending { it.visitAt }

    fun addCase(item: PetMedicalCase) {
        val all = readList<PetMedicalCase>(KEY_CASES).toMutableList()
        // Because the old copy is removed and the new one is appended, an edited case moves to the
        // end of the stored order that getCases() returns.
        all.removeAll { it.id == item.id }
        all.add(item)
        MMKVStore.putString(KEY_CASES, gson.toJson(all))
    }

    fun deleteCase(id: String) {
        // An unknown id leaves the list unchanged, but it is still written back.
        val all = readList<PetMedicalCase>(KEY_CASES).filter { it.id != id }
        MMKVStore.putString(KEY_CASES, gson.toJson(all))
    }

    // ── 就医准备项 ────────────────────────────────────────────────
    fun getPrepItems(): List<PetPrepItem> = readList(KEY_PREP)

    /**
     * Both babyId and scene must match, and items are ordered by ascending sortOrder.
     */
    fun getPrepItems(babyId: String, scene: String): List<PetPrepItem> =
        readList<PetPrepItem>(KEY_PREP)
            .filter { it.babyId == babyId && it.scene == scene }
            .sortedBy { it.sortOrder }

    fun addPrepItem(item: PetPrepItem) {
        val all = readList<PetPrepItem>(KEY_PREP).toMutableList()
        all.removeAll { it.id == item.id }
        all.add(item)
        MMKVStore.putString(KEY_PREP, gson.toJson(all))
    }

    fun setPrepDone(id: String, done: Boolean) {
        // Only the matching item is copied with the new flag, and all other items pass through as
        // they are.
        val all = readList<PetPrepItem>(KEY_PREP).map {
            if (it.id == id) it.copy(done = done) else it
        }
        MMKVStore.putString(KEY_PREP, gson.toJson(all))
    }

    fun deletePrepItem(id: String) {
        val all = readList<PetPrepItem>(KEY_PREP).filter { it.id != id }
        MMKVStore.putString(KEY_PREP, gson.toJson(all))
    }

    // ── 用药疗程 ──────────────────────────────────────────────────
    fun getCourses(): List<PetMedCourse> = readList(KEY_COURSES)

    fun getCourses(babyId: String): List<PetMedCourse> =
        readList<PetMedCourse>(KEY_COURSES).filter { it.babyId == babyId }

    fun addCourse(item: PetMedCourse) {
        val all = readList<PetMedCourse>(KEY_COURSES).toMutableList()
        all.removeAll { it.id == item.id }
        all.add(item)
        MMKVStore.putString(KEY_COURSES, gson.toJson(all))
    }

    fun takeCourseDose(id: String): PetMedCourse? {
        // If no course has this id, it returns null and writes nothing.
        val course = readList<PetMedCourse>(KEY_COURSES).firstOrNull { it.id == id } ?: return null
        // The count is capped at totalTimes, so with taken 3 and totalTimes 3 it stays 3 and
        // another tap has no effect.
        val newTaken = (course.taken + 1).coerceAtMost(course.totalTimes)
        val updated = course.copy(taken = newTaken)
        // addCourse reads the list again and upserts, so the updated course moves to the end of
        // the stored list.
        addCourse(updated)
        return updated
    }

    fun undoCourseDose(id: String): PetMedCourse? {
        val course = readList<PetMedCourse>(KEY_COURSES).firstOrNull { it.id == id } ?: return null
        // The count never goes below zero: with taken 0 an undo leaves it at 0.
        val newTaken = (course.taken - 1).coerceAtLeast(0)
        val updated = course.copy(taken = newTaken)
        addCourse(updated)
        return updated
    }

    fun deleteCourse(id: String) {
        val all = readList<PetMedCourse>(KEY_COURSES).filter { it.id != id }
        MMKVStore.putString(KEY_COURSES, gson.toJson(all))
    }

    // ── 成长目标 ──────────────────────────────────────────────────
    fun getTargets(): List<PetGrowthTarget> = readList(KEY_TARGETS)

    fun getTargets(babyId: String): List<PetGrowthTarget> =
        readList<PetGrowthTarget>(KEY_TARGETS).filter { it.babyId == babyId && !it.archived }

    fun addTarget(item: PetGrowthTarget) {
        val all = readList<PetGrowthTarget>(KEY_TARGETS).toMutableList()
        all.removeAll { it.id == item.id }
        all.add(item)
        MMKVStore.putString(KEY_TARGETS, gson.toJson(all))
    }

    fun archiveTarget(id: String) {
        // Archiving only sets a flag and keeps the record, while deleteTarget removes it.
        val all = readList<PetGrowthTarget>(KEY_TARGETS).map {
            if (it.id == id) it.copy(archived = true) else it
        }
        MMKVStore.putString(KEY_TARGETS, gson.toJson(all))
    }

    fun deleteTarget(id: String) {
        val all = readList<PetGrowthTarget>(KEY_TARGETS).filter { it.id != id }
        MMKVStore.putString(KEY_TARGETS, gson.toJson(all))
    }

    // ── 行为标签 ──────────────────────────────────────────────────
    fun getBehaviorTags(): List<PetBehaviorTag> {
        return readList(KEY_BEHAVIORS)
    }

    fun saveBehaviorTags(list: List<PetBehaviorTag>) {
        MMKVStore.putString(KEY_BEHAVIORS, gson.toJson(list))
    }

    fun ensureBehaviorTags(defaults: List<Pair<String, String>>) {
        // Seeding happens only when the stored list reads as empty, so user edits are never
        // overwritten by the defaults.
        if (readList<PetBehaviorTag>(KEY_BEHAVIORS).isNotEmpty()) return
        // Each default gets a new random UUID and its list index as the fourth argument, so two
        // defaults get 0 and 1.
        val tags = defaults.mapIndexed { i, (name, emoji) ->
            PetBehaviorTag(UUID.randomUUID().toString(), name, emoji, i)
        }
        saveBehaviorTags(tags)
    }

    // ── 清理该宝宝的新手种子（id 以 "starter_" 开头）──────
    fun removeStarterForBaby(babyId: String) {
        // Only this baby's records whose ids start with "starter_" are removed. Prep items and
        // behavior tags are not touched.
        val cases = readList<PetMedicalCase>(KEY_CASES).filterNot { it.babyId == babyId && it.id.startsWith("starter_") }
        // Cases, courses and targets are written as three separate saves, one per key.
        MMKVStore.putString(KEY_CASES, gson.toJson(cases))
        val courses = readList<PetMedCourse>(KEY_COURSES).filterNot { it.babyId == babyId && it.id.startsWith("starter_") }
        MMKVStore.putString(KEY_COURSES, gson.toJson(courses))
        val targets = readList<PetGrowthTarget>(KEY_TARGETS).filterNot { it.babyId == babyId && it.id.startsWith("starter_") }
        MMKVStore.putString(KEY_TARGETS, gson.toJson(targets))
    }
}
