/*
 * Builds small Android input forms for a pet-care app and turns what the user enters into records
 * saved in three local stores. Each public show method first returns when the baby id is blank.
 * Otherwise it passes PetSheets.form a title, a confirm label and a list of fields, and does its
 * work in the callback, which gets the entered values as strings in field order. The private
 * helpers str, num and flt read those positions with fallbacks, so a short list or unparsable text
 * gives an empty string or null instead of an exception. Callbacks that save something then call
 * onSaved. The feeding check-in opens a second form before it writes the feed record.
 */
package com.dalvaren.maoqiudaily.ui.common

import android.content.Context
import android.text.InputType
import android.widget.Toast

import com.dalvaren.maoqiudaily.data.CareSchedule
import com.dalvaren.maoqiudaily.data.FoodTransitionPlan
import com.dalvaren.maoqiudaily.data.PetGrowthTarget
import com.dalvaren.maoqiudaily.data.PetMedCourse
import com.dalvaren.maoqiudaily.data.PetMedicalCase
import com.dalvaren.maoqiudaily.data.PetMilestone
import com.dalvaren.maoqiudaily.data.PetPrepItem
import com.dalvaren.maoqiudaily.data.PetRecord
import com.dalvaren.maoqiudaily.data.TrainingLog
import com.dalvaren.maoqiudaily.util.PetDailyStore
import com.dalvaren.maoqiudaily.util.PetLocalStore
import com.dalvaren.maoqiudaily.util.PetProfileStore

object LocalSheets {

    /**
     * Returns the value at position i, or fallback if the list is shorter. Unlike num and flt it
     * does not trim, so " " counts as non-empty. For example, str(listOf("a"), 1) gives "".
     */
    private fun str(v: List<String>, i: Int, fallback: String = ""): String =
        v.getOrElse(i) { fallback }

    /**
     * Trims the value and parses it as Int. A missing position, blank text or text such as "2.5"
     * gives null, so each caller chooses its own default.
     */
    private fun num(v: List<String>, i: Int): Int? =
        v.getOrNull(i)?.trim()?.toIntOrNull()

    /**
     * Float version of num: "12.5" gives 12.5f, while "" or "abc" gives null.
     */
    private fun flt(v: List<String>, i: Int): Float? =
        v.getOrNull(i)?.trim()?.toFloatOrNull()

    /**
     * Fields 0 and 1 fill the case's text slots in constructor order. Field 2 becomes the cost, or
     * 0f when it is empty or unparsable. The other text slots are empty strings and the trailing
     * long is 0L.
     */
    fun showMedicalCase(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {},
    ) {
        // With a blank id no form is shown and onSaved is never called. The same guard opens every
        // public show method.
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            dialogTitle,
            confirmLabel,
            listOf(
                PetSheets.Field("医院"),
                PetSheets.Field("主诉"),
                PetSheets.Field("费用(元)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
            ),
        ) { v ->
            PetLocalStore.addCase(
                PetMedicalCase(
                    java.util.UUID.randomUUID().toString(),
                    babyId,
                    System.currentTimeMillis(),
                    str(v, 0),
                    "",
                    str(v, 1),
                    "",
                    "",
                    flt(v, 2) ?: 0f,
                    0L,
                ),
            )
            onSaved()
        }
    }

    /**
     * Daily count and day count default to 1 and are raised to at least 1. Both "" and "0" give 1.
     * A course starts with its creation time, a counter of 0 and the flag false.
     */
    fun showMedCourse(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {},
    ) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            dialogTitle,
            confirmLabel,
            listOf(
                PetSheets.Field("药名"),
                PetSheets.Field("剂量"),
                PetSheets.Field("每日次数", InputType.TYPE_CLASS_NUMBER),
                PetSheets.Field("天数", InputType.TYPE_CLASS_NUMBER),
            ),
        ) { v ->
            PetLocalStore.addCourse(
                PetMedCourse(
                    java.util.UUID.randomUUID().toString(),
                    babyId,
                    str(v, 0),
                    str(v, 1),
                    (num(v, 2) ?: 1).coerceAtLeast(1),
                    (num(v, 3) ?: 1).coerceAtLeast(1),
                    System.currentTimeMillis(),
                    0,
                    false,
                ),
            )
            onSaved()
        }
    }

    /**
     * When takeCourseDose returns null, the method stops with no toast and no further write.
     */
    fun takeMedCourseDose(context: Context, courseId: String, toastOk: String) {
        val updated = PetLocalStore.takeCourseDose(courseId) ?: return
        Toast.makeText(context, toastOk, Toast.LENGTH_SHORT).show()
        // Only a course that reports finished is passed to addCourse again, with archived set.
        if (updated.finished) {
            PetLocalStore.addCourse(updated.copy(archived = true))
        }
    }

    /**
     * Every schedule from this form gets kind "VACCINE". A blank name becomes "护理计划". The interval
     * is 30 when the field is empty or unparsable, otherwise at least 1, so "0" gives 1. This
     * default differs from the med course's default of 1.
     */
    fun showCareSchedule(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {},
    ) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            dialogTitle,
            confirmLabel,
            listOf(
                PetSheets.Field("计划名称"),
                PetSheets.Field("周期(天)", InputType.TYPE_CLASS_NUMBER),
            ),
        ) { v ->
            PetProfileStore.addSchedule(
                CareSchedule(
                    id = java.util.UUID.randomUUID().toString(),
                    babyId = babyId,
                    kind = "VACCINE",
                    title = str(v, 0).ifBlank { "护理计划" },
                    lastAt = System.currentTimeMillis(),
                    intervalDays = num(v, 1)?.coerceAtLeast(1) ?: 30,
                    done = false,
                ),
            )
            onSaved()
        }
    }

    /**
     * Writes a copy with done set and lastAt moved to now. The schedule passed in is not changed,
     * so callers holding it still see the old values.
     */
    fun markScheduleDone(schedule: CareSchedule) {
        PetProfileStore.updateSchedule(
            schedule.copy(done = true, lastAt = System.currentTimeMillis()),
        )
    }

    /**
     * Saves one checklist entry for a baby and scene, placed after the ones already stored.
     */
    fun showPrepItem(
        context: Context,
        babyId: String,
        scene: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {},
    ) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            dialogTitle,
            confirmLabel,
            listOf(PetSheets.Field("条目")),
        ) { v ->
            val title = str(v, 0)
            // Only an exactly empty title is rejected. Nothing is saved and onSaved is skipped.
            if (title.isEmpty()) return@form
            // The count is read before the add, so it equals the new item's position. With 3
            // existing items the new one gets sortOrder 3.
            val sortOrder = PetLocalStore.getPrepItems(babyId, scene).size
            PetLocalStore.addPrepItem(
                PetPrepItem(
                    java.util.UUID.randomUUID().toString(),
                    babyId,
                    scene,
                    title,
                    "",
                    false,
                    sortOrder,
                ),
            )
            onSaved()
        }
    }

    /**
     * Saves one target of kind "weight". An empty or unparsable entry is stored as 0f, not
     * rejected.
     */
    fun showGrowthTarget(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {},
    ) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            dialogTitle,
            confirmLabel,
            listOf(
                PetSheets.Field("目标体重(kg)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
            ),
        ) { v ->
            PetLocalStore.addTarget(
                PetGrowthTarget(
                    java.util.UUID.randomUUID().toString(),
                    babyId,
                    "weight",
                    flt(v, 0) ?: 0f,
                    System.currentTimeMillis(),
                    false,
                ),
            )
            onSaved()
        }
    }

    /**
     * Saves a milestone stamped with the current time. Its other slots are empty strings, 0 and
     * false.
     */
    fun showMilestone(
        context: Context,
        babyId: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {},
    ) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            dialogTitle,
            confirmLabel,
            listOf(PetSheets.Field("里程碑")),
        ) { v ->
            val t = str(v, 0)
            // An empty milestone text returns without saving and without calling onSaved.
            if (t.isEmpty()) return@form
            PetProfileStore.addMilestone(
                PetMilestone(
                    java.util.UUID.randomUUID().toString(),
                    babyId,
                    t,
                    System.currentTimeMillis(),
                    "",
                    0,
                    false,
                    "",
                ),
            )
            onSaved()
        }
    }

    /**
     * Adds a habit plan by name with a daily count clamped to 1..6. "9" gives 6, while "0" or ""
     * gives 1.
     */
    fun showHabitName(
        context: Context,
        babyId: String,
        day: String,
        dialogTitle: String,
        confirmLabel: String,
        onSaved: () -> Unit = {},
    ) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            dialogTitle,
            confirmLabel,
            listOf(
                PetSheets.Field("习惯名"),
                PetSheets.Field("每天次数", InputType.TYPE_CLASS_NUMBER),
            ),
        ) { v ->
            val name = str(v, 0)
            if (name.isEmpty()) return@form
            PetDailyStore.addHabitPlan(babyId, name, (num(v, 1) ?: 1).coerceIn(1, 6))
            onSaved()
        }
    }

    /**
     * Records a check-in for the habit on the given day, then saves either a feed record through a
     * second form or a diary record.
     */
    fun showHabitCheckIn(
        context: Context,
        babyId: String,
        habitName: String,
        day: String,
        foodTransitionHint: String? = null,
        onSaved: () -> Unit = {},
    ) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            "打卡 · $habitName",
            "保存",
            listOf(
                PetSheets.Field("备注（份量/时长/状态）"),
                PetSheets.Field("记录人"),
            ),
        ) { v ->
            PetProfileStore.addHabitCheckIn(babyId, habitName, day)
            // The check-in has already been written when this branch runs, so for "喂食" it is
            // stored before the second form opens.
            if (habitName == "喂食") {
                // The note and recorder entered here become the preset food name and recorder of
                // the feeding form. onSaved is passed on and called only when that form saves.
                showFeedingInternal(context, babyId, str(v, 0), str(v, 1), onSaved)
            } else {
                // Non-feeding habits become a DIARY record. The habit name is used twice, the note
                // is the body, and the recorder list is empty when no recorder was entered.
                PetProfileStore.addRecord(
                    PetRecord(
                        java.util.UUID.randomUUID().toString(),
                        babyId,
                        "DIARY",
                        habitName,
                        System.currentTimeMillis(),
                        habitName,
                        str(v, 0),
                        "NORMAL",
                        listOf(str(v, 1)).filter { it.isNotEmpty() },
                        emptyList(),
                        "",
                        emptyMap(),
                        false,
                    ),
                )
                onSaved()
            }
        }
        // This runs right after form is called, outside its callback, so the hint does not wait
        // for the user to save.
        if (!foodTransitionHint.isNullOrBlank()) {
            Toast.makeText(context, foodTransitionHint, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The record counts as a snack only when field 4 is exactly "是", with no trimming.
     */
    fun showFeeding(context: Context, babyId: String, onSaved: () -> Unit = {}) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            "记喂食",
            "保存",
            listOf(
                PetSheets.Field("粮品名称"),
                PetSheets.Field("克数", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
                PetSheets.Field("每100克热量(千卡)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
                PetSheets.Field("记录人"),
                PetSheets.Field("零食？填「是」表示零食"),
            ),
        ) { v ->
            val food = str(v, 0)
            // An allergen match only shows a warning; the record is still saved.
            if (PetDailyStore.foodMatchesAllergen(babyId, food)) {
                Toast.makeText(context, "粮品名与忌口重复，请再看一眼", Toast.LENGTH_LONG).show()
            }
            saveFeedRecord(
                babyId = babyId,
                foodName = food,
                grams = flt(v, 1) ?: 0f,
                kcalPer100 = flt(v, 2) ?: 0f,
                recorder = str(v, 3),
                snack = str(v, 4) == "是",
                onSaved = onSaved,
            )
        }
    }

    /**
     * Second step of the feeding check-in. It always saves a non-snack record.
     */
    private fun showFeedingInternal(
        context: Context,
        babyId: String,
        note: String,
        recorder: String,
        onSaved: () -> Unit,
    ) {
        PetSheets.form(
            context,
            "喂食详情",
            "保存",
            listOf(
                PetSheets.Field("粮品名称", preset = note),
                PetSheets.Field("克数", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
                PetSheets.Field("每100克热量", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
                PetSheets.Field("记录人", preset = recorder),
            ),
        ) { v ->
            saveFeedRecord(
                babyId = babyId,
                foodName = str(v, 0),
                grams = flt(v, 1) ?: 0f,
                kcalPer100 = flt(v, 2) ?: 0f,
                recorder = str(v, 3),
                snack = false,
                onSaved = onSaved,
            )
        }
    }

    /**
     * Shared writer for both feeding forms. It stores a FEED record with a computed energy value
     * and then calls onSaved.
     */
    private fun saveFeedRecord(
        babyId: String,
        foodName: String,
        grams: Float,
        kcalPer100: Float,
        recorder: String,
        snack: Boolean,
        onSaved: () -> Unit,
    ) {
        // The energy value is computed only when both inputs are positive. For example, 80 g at
        // 350 per 100 g gives 280f; a missing value gives 0f.
        val kcal = if (grams > 0 && kcalPer100 > 0) grams / 100f * kcalPer100 else 0f
        // The body shows grams truncated to a whole number, so 12.7 becomes "12 克". The map keeps
        // the exact grams. A blank food name becomes "喂食".
        PetProfileStore.addRecord(
            PetRecord(
                java.util.UUID.randomUUID().toString(),
                babyId,
                "FEED",
                if (snack) "SNACK" else "FEED",
                System.currentTimeMillis(),
                foodName.ifBlank { "喂食" },
                "${grams.toInt()} 克",
                "NORMAL",
                listOf(recorder).filter { it.isNotEmpty() },
                emptyList(),
                "",
                mapOf("grams" to grams, "kcal" to kcal),
                false,
            ),
        )
        onSaved()
    }

    /**
     * Saves an active transition plan starting on the given day. Empty old or new food names are
     * saved as they are.
     */
    fun showFoodTransition(context: Context, babyId: String, startDay: String, onSaved: () -> Unit = {}) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            "开始换粮过渡（7天）",
            "保存",
            listOf(
                PetSheets.Field("旧粮"),
                PetSheets.Field("新粮"),
            ),
        ) { v ->
            PetDailyStore.saveFoodTransition(
                FoodTransitionPlan(
                    babyId = babyId,
                    startDay = startDay,
                    oldFood = str(v, 0),
                    newFood = str(v, 1),
                    active = true,
                ),
            )
            onSaved()
        }
    }

    /**
     * Saves a WALK diary record. The duration and sniff minutes come from the caller, and the
     * other values from the form.
     */
    fun showWalkFinish(
        context: Context,
        babyId: String,
        durationMin: Int,
        sniffMin: Int,
        onSaved: () -> Unit = {},
    ) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            "结束出门 · $durationMin 分钟",
            "保存",
            listOf(
                PetSheets.Field("距离(公里，可估)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
                PetSheets.Field("标签：独自/雨天/夜遛"),
                PetSheets.Field("便便：颜色/软硬/有无异常"),
                PetSheets.Field("精神状态"),
                PetSheets.Field("气温(℃，可选)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
            ),
        ) { v ->
            val km = flt(v, 0)
            // The warning appears only when a temperature was entered and both limits are reached.
            // 32℃ with 45 minutes adds it; an empty temperature never does.
            val temp = flt(v, 4)
            val walkRisk = if (temp != null && temp >= 30f && durationMin >= 40) {
                "时长偏长，天热时注意补水"
            } else ""
            // The body joins the non-empty tag, stool, mood and warning texts with " · ". In the
            // map, a missing distance or temperature is stored as 0f, the same as an entered 0.
            PetProfileStore.addRecord(
                PetRecord(
                    java.util.UUID.randomUUID().toString(),
                    babyId,
                    "DIARY",
                    "WALK",
                    System.currentTimeMillis(),
                    "出门 ${durationMin} 分钟",
                    listOf(str(v, 1), str(v, 2), str(v, 3), walkRisk)
                        .filter { it.isNotEmpty() }
                        .joinToString(" · "),
                    "NORMAL",
                    listOf(str(v, 1)).filter { it.isNotEmpty() },
                    emptyList(),
                    "",
                    mapOf(
                        "duration" to durationMin.toFloat(),
                        "distance" to (km ?: 0f),
                        "sniff" to sniffMin.toFloat(),
                        "temp" to (temp ?: 0f),
                    ),
                    false,
                ),
            )
            onSaved()
        }
    }

    /**
     * The body always contains " · ", even when the trigger and description are both empty. The
     * comparison field goes into the list slot only when it is non-empty.
     */
    fun showBehaviorLog(context: Context, babyId: String, onSaved: () -> Unit = {}) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            "行为观察",
            "保存",
            listOf(
                PetSheets.Field("类型：分离焦虑/吠叫/乱尿/其他"),
                PetSheets.Field("触发场景"),
                PetSheets.Field("较上次：减轻/相仿/加重"),
                PetSheets.Field("表现描述"),
            ),
        ) { v ->
            PetProfileStore.addRecord(
                PetRecord(
                    java.util.UUID.randomUUID().toString(),
                    babyId,
                    "DIARY",
                    "BEHAVIOR",
                    System.currentTimeMillis(),
                    str(v, 0).ifBlank { "行为" },
                    "${str(v, 1)} · ${str(v, 3)}",
                    "NORMAL",
                    listOf(str(v, 2)).filter { it.isNotEmpty() },
                    emptyList(),
                    "",
                    emptyMap(),
                    false,
                ),
            )
            onSaved()
        }
    }

    /**
     * Success is true only for the exact text "是". An empty or unparsable duration becomes 0, and
     * a blank skill becomes "训练".
     */
    fun showTrainingLog(
        context: Context,
        babyId: String,
        day: String,
        onSaved: () -> Unit = {},
    ) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            "训练打卡",
            "保存",
            listOf(
                PetSheets.Field("项目：召回/随行/拒食/定点"),
                PetSheets.Field("时长(分钟)", InputType.TYPE_CLASS_NUMBER),
                PetSheets.Field("完成？填「是」"),
                PetSheets.Field("备注"),
            ),
        ) { v ->
            PetDailyStore.addTrainingLog(
                TrainingLog(
                    id = java.util.UUID.randomUUID().toString(),
                    babyId = babyId,
                    skill = str(v, 0).ifBlank { "训练" },
                    durationMin = num(v, 1) ?: 0,
                    success = str(v, 2) == "是",
                    note = str(v, 3),
                    day = day,
                    createdAt = System.currentTimeMillis(),
                ),
            )
            onSaved()
        }
    }

    /**
     * "开心" is checked first, so "超开心" gives HAPPY and "佛系" gives CALM. Text containing neither
     * gives NORMAL.
     */
    fun showDiaryQuick(context: Context, babyId: String, onSaved: () -> Unit = {}) {
        if (babyId.isBlank()) return
        PetSheets.form(
            context,
            "写图文",
            "保存",
            listOf(
                PetSheets.Field("一句话"),
                PetSheets.Field("心情：超开心/还行/佛系"),
            ),
        ) { v ->
            val mood = when {
                str(v, 1).contains("开心") -> "HAPPY"
                str(v, 1).contains("佛") -> "CALM"
                else -> "NORMAL"
            }
            PetProfileStore.addRecord(
                PetRecord(
                    java.util.UUID.randomUUID().toString(),
                    babyId,
                    "DIARY",
                    "DIARY",
                    System.currentTimeMillis(),
                    "图文",
                    str(v, 0),
                    mood,
                    emptyList(),
                    emptyList(),
                    "",
                    emptyMap(),
                    false,
                ),
            )
            onSaved()
        }
    }

    fun showAllergens(context: Context, babyId: String, onSaved: () -> Unit = {}) {
        if (babyId.isBlank()) return
        // The stored list is shown joined with a full-width comma, so the user edits the whole
        // list.
        val current = PetDailyStore.getAllergens(babyId).joinToString("，")
        PetSheets.form(
            context,
            "忌口清单",
            "保存",
            listOf(PetSheets.Field("忌口词，逗号分隔", preset = current)),
        ) { v ->
            val list = str(v, 0)
                .split("，", ",", "、")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            // The input is split on full-width commas, ASCII commas and "、", trimmed, and empty
            // parts dropped. "鸡肉, 牛肉、" gives [鸡肉, 牛肉]. The result replaces the whole list, so
            // clearing the field passes an empty list.
            PetDailyStore.setAllergens(babyId, list)
            onSaved()
        }
    }
}
