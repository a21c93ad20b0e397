/*
 * Builds fresh in-memory sample entities for a preview and picks their text and a small weight
 * shift from a pack string. Unknown packs fall back to default labels and a zero offset.
 * Timestamps sit at fixed day offsets before the current clock, so the data always looks recent.
 * Records, schedules, habits, milestones and photos carry one fixed baby id, while cases, targets,
 * courses and prep items take the caller's babyId. Nothing is stored here, and each call returns
 * new lists.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.data.CareSchedule
import com.dalvaren.maoqiudaily.data.HabitCheck
import com.dalvaren.maoqiudaily.data.PetGrowthTarget
import com.dalvaren.maoqiudaily.data.PetMedCourse
import com.dalvaren.maoqiudaily.data.PetMedicalCase
import com.dalvaren.maoqiudaily.data.PetMilestone
import com.dalvaren.maoqiudaily.data.PetPhoto
import com.dalvaren.maoqiudaily.data.PetPrepItem
import com.dalvaren.maoqiudaily.data.PetRecord
import java.util.concurrent.TimeUnit

/**
 * 示例数据预览：按主题包生成示例记录 / 日程 / 习惯 / 里程碑等。
 */
object PetDemoPreview {

    /**
     * Fixed owner id for the sample records, schedules, habits, milestones and photos; the other
     * builders use the babyId passed in instead.
     */
    private const val DEMO_BABY = "demo_baby"

    /**
     * Builds 14 records, one per day stepping back from now (idx 0 is now, idx 13 is thirteen days
     * earlier), with the same text for title and content.
     */
    fun records(pack: String): List<PetRecord> {
        val now = System.currentTimeMillis()
        // idx is an Int and day is a Long, so idx * day is computed as a Long.
        val day = TimeUnit.DAYS.toMillis(1)
        // Weight is 4.8 + idx*0.06 + packOffset, so for "dipu" at idx 10 it is 4.8 + 0.6 + 0.4 =
        // 5.8; height is 25 + idx*0.2, so idx 10 gives 27.
        return (0 until 14).map { idx ->
            PetRecord(
                id = "demo_rec_$idx",
                babyId = DEMO_BABY,
                type = "GROWTH",
                category = "GROWTH",
                timestamp = now - idx * day,
                title = demoTitle(pack, idx),
                content = demoTitle(pack, idx),
                mood = "HAPPY",
                tags = listOf("demo"),
                mediaUrls = emptyList(),
                "",
                metrics = mapOf(
                    "weight" to (4.8f + idx * 0.06f + packOffset(pack)),
                    "height" to (25f + idx * 0.2f)
                ),
                favorite = false
            )
        }
    }

    /**
     * Each lastAt is set in the past by less than its interval (300 of 365, 60 of 90, 10 of
     * 21 days).
     */
    fun schedules(pack: String): List<CareSchedule> {
        // The clock is read once, so all three schedules share the same base time.
        val now = System.currentTimeMillis()
        // List order must match the indexes 0..2 that scheduleLabel accepts; a fourth entry would
        // need a fourth label, or the lookup throws IndexOutOfBoundsException.
        return listOf(
            CareSchedule(
                id = "demo_s0",
                babyId = DEMO_BABY,
                kind = "VACCINE",
                title = scheduleLabel(pack, 0),
                lastAt = now - TimeUnit.DAYS.toMillis(300),
                intervalDays = 365,
                done = false
            ),
            CareSchedule(
                id = "demo_s1",
                babyId = DEMO_BABY,
                kind = "DEWORM",
                title = scheduleLabel(pack, 1),
                lastAt = now - TimeUnit.DAYS.toMillis(60),
                intervalDays = 90,
                done = false
            ),
            CareSchedule(
                id = "demo_s2",
                babyId = DEMO_BABY,
                kind = "CLEAN",
                title = scheduleLabel(pack, 2),
                lastAt = now - TimeUnit.DAYS.toMillis(10),
                intervalDays = 21,
                done = false
            )
        )
    }

    /**
     * Produces seven day keys, today and the six days before it. Every check shares the same
     * checkedAt.
     */
    fun habits(pack: String): List<HabitCheck> {
        val now = System.currentTimeMillis()
        // The label is resolved once, so all seven checks carry the same habit name.
        val label = habitLabel(pack)
        return (0 until 7).map { idx ->
            HabitCheck(
                id = "demo_h$idx",
                babyId = DEMO_BABY,
                habit = label,
                day = PetProfileStore.formatDay(now - TimeUnit.DAYS.toMillis(idx.toLong())),
                checkedAt = now
            )
        }
    }

    /**
     * The clock is read separately for each milestone, so the two timestamps can differ by a few
     * milliseconds; titles use milestoneLabel indexes 0 and 1 only.
     */
    fun milestones(pack: String): List<PetMilestone> {
        return listOf(
            PetMilestone(
                id = "demo_m0",
                babyId = DEMO_BABY,
                title = milestoneLabel(pack, 0),
                timestamp = System.currentTimeMillis(),
                ageText = "3月龄",
                ageMonths = 3,
                false,
                photoUrl = ""
            ),
            PetMilestone(
                id = "demo_m1",
                babyId = DEMO_BABY,
                title = milestoneLabel(pack, 1),
                timestamp = System.currentTimeMillis(),
                ageText = "6月龄",
                ageMonths = 6,
                false,
                photoUrl = ""
            )
        )
    }

    fun photos(pack: String): List<PetPhoto> {
        // idx runs 1..3, which places the photos 2, 4 and 6 days back; sceneLabel subtracts one
        // from idx to index its three-item lists.
        return (1..3).map { idx ->
            PetPhoto(
                id = "demo_p$idx",
                babyId = DEMO_BABY,
                url = "",
                width = 720,
                height = 720,
                size = 0,
                timestamp = System.currentTimeMillis() - idx * TimeUnit.DAYS.toMillis(2),
                caption = "demo·$idx",
                scene = sceneLabel(pack, idx)
            )
        }
    }

    /**
     * One case dated 40 days back; only the hospital and diagnosis text vary with the pack.
     */
    fun cases(pack: String, babyId: String): List<PetMedicalCase> {
        return listOf(
            PetMedicalCase(
                id = "demo_case_0",
                babyId = babyId,
                visitAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40),
                hospital = caseHospital(pack),
                doctor = "示例医生",
                diagnosis = caseDiagnosis(pack),
                treatment = "示例·健康",
                complaint = "示例·常规观察",
                cost = 268f,
                followUpAt = 0L
            )
        )
    }

    /**
     * The 6.5 weight sits above every sample record weight, since the highest is 4.8 + 13*0.06 +
     * 0.4 = 5.98 for "dipu".
     */
    fun targets(pack: String, babyId: String): List<PetGrowthTarget> {
        return listOf(
            PetGrowthTarget(
                id = "demo_tgt_0",
                babyId = babyId,
                metric = "weight",
                value = 6.5f,
                createdAt = System.currentTimeMillis(),
                archived = false
            )
        )
    }

    /**
     * A 7-day, once-a-day course that started 3 days ago and has 2 doses recorded as taken.
     */
    fun courses(pack: String, babyId: String): List<PetMedCourse> {
        return listOf(
            PetMedCourse(
                id = "demo_course_0",
                babyId = babyId,
                drug = courseName(pack),
                dosage = "1粒",
                perDay = 1,
                days = 7,
                startAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3),
                taken = 2,
                archived = false
            )
        )
    }

    /**
     * Both items share the caller's babyId and scene; they differ in title, in the boolean
     * argument and in the trailing int (0 and 1).
     */
    fun prepItems(pack: String, babyId: String, scene: String): List<PetPrepItem> {
        return listOf(
            PetPrepItem("demo_prep_0", babyId, scene, prepTitle(pack), "", true, 0),
            PetPrepItem("demo_prep_1", babyId, scene, prepTitle2(pack), "", false, 1)
        )
    }

    /**
     * Covers the same 14 day keys as records; put replaces the value if two timestamps format to
     * the same key.
     */
    fun heatmapCounts(pack: String): Map<String, Int> {
        val now = System.currentTimeMillis()
        return buildMap {
            for (i in 0 until 14) {
                val day = PetProfileStore.formatDay(now - TimeUnit.DAYS.toMillis(i.toLong()))
                // Counts always fall in 1..3; for "dipu" (length 4), i=0 gives 4%3+1 = 2 and i=2
                // gives 6%3+1 = 1.
                put(day, (i + pack.length) % 3 + 1)
            }
        }
    }

    /**
     * Packs not listed here, including "yisheng" (which does have its own titles in demoTitle),
     * get no weight shift.
     */
    private fun packOffset(pack: String): Float = when (pack) {
        "taojin" -> 0.2f
        "dipu" -> 0.4f
        "tuoruisi" -> 0.15f
        "mikan" -> 0.25f
        "yiyue" -> 0.3f
        "qichuang" -> 0.1f
        else -> 0f
    }

    private fun demoTitle(pack: String, idx: Int): String {
        // The else branch returns from demoTitle at once with a numbered title, so only known
        // packs reach the cycling lookup below.
        val set = when (pack) {
            "yisheng" -> listOf("示例·晒太阳", "示例·梳毛", "示例·散步")
            "dipu" -> listOf("示例·待办", "示例·清洁", "示例·遛弯")
            "taojin" -> listOf("示例·体温", "示例·体重", "示例·用药")
            "yiyue" -> listOf("示例·打卡", "示例·训练", "示例·散步")
            "tuoruisi" -> listOf("示例·测算", "示例·护理", "示例·清单")
            "qichuang" -> listOf("示例·身高", "示例·体重", "示例·里程碑")
            "mikan" -> listOf("示例·胶片", "示例·阳台", "示例·公园")
            else -> return "示例记录$idx"
        }
        // Cycles through the three titles, so idx 4 maps to set[1] and idx 13 maps to set[1].
        return set[idx % set.size]
    }

    /**
     * idx must be 0..2; any other value throws IndexOutOfBoundsException.
     */
    private fun scheduleLabel(pack: String, idx: Int): String =
        if (pack == "taojin") listOf("示例·疫苗登记", "示例·驱虫计划", "示例·洗澡")[idx]
        else listOf("示例·疫苗", "示例·驱虫", "示例·洗澡")[idx]

    private fun habitLabel(pack: String): String =
        if (pack == "yiyue") "示例习惯" else "示例日常"

    /**
     * idx must be 0 or 1, which matches the two milestones built above.
     */
    private fun milestoneLabel(pack: String, idx: Int): String =
        if (pack == "qichuang") listOf("示例·满月", "示例·体检")[idx]
        else listOf("示例·纪念日", "示例·外出")[idx]

    /**
     * Callers pass idx 1..3; the lookup uses idx - 1.
     */
    private fun sceneLabel(pack: String, idx: Int): String =
        if (pack == "mikan") listOf("示例场景A", "示例场景B", "示例场景C")[idx - 1]
        else listOf("示例·家", "示例·户外", "示例·阳台")[idx - 1]

    private fun caseHospital(pack: String): String =
        if (pack == "dipu") "示例·社区动物医院" else "示例医院"

    private fun caseDiagnosis(pack: String): String =
        if (pack == "dipu") "示例·常规体检" else "示例就诊"

    private fun targetNote(pack: String): String =
        if (pack == "qichuang") "示例·成年体重线" else "示例目标"

    private fun courseName(pack: String): String =
        if (pack == "taojin") "示例·驱虫疗程" else "示例疗程"

    private fun prepTitle(pack: String): String =
        if (pack == "tuoruisi") "示例·牵引绳" else "示例·项圈"

    private fun prepTitle2(pack: String): String =
        if (pack == "tuoruisi") "示例·拾便袋" else "示例·粮碗"
}
