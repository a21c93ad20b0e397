/*
 * Writes a one-time set of sample data for the currently selected pet, with the pack key choosing
 * the titles, tags, photos and extra entries. ensure checks a per-pet MMKV flag and the pet's
 * existing records, then runs the seeding helpers in a fixed order and sets the flag last. Every
 * seeded entry gets an id starting with "starter_", and clearStarter asks both stores to remove
 * starter data and resets the flag. All timestamps are offsets back from the current time, so the
 * samples stay recent whenever seeding runs.
 */
package com.dalvaren.maoqiudaily.util

import android.content.Context
import com.dalvaren.maoqiudaily.data.CareSchedule
import com.dalvaren.maoqiudaily.data.HabitCheck
import com.dalvaren.maoqiudaily.data.PetGrowthTarget
import com.dalvaren.maoqiudaily.data.PetMedCourse
import com.dalvaren.maoqiudaily.data.PetMedicalCase
import com.dalvaren.maoqiudaily.data.PetMilestone
import com.dalvaren.maoqiudaily.data.PetPhoto
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.data.PetRecord
import java.util.concurrent.TimeUnit

/**
 * 按套装为当前宠物写入一次示例数据。
 */
object PetStarterSeed {

    /**
     * Default pack used when ensure is called without a pack key; it selects dog photos and its
     * own lists in most of the lookup functions below.
     */
    const val PACK_KEY = "yiyue"

    /**
     * The flag is stored per pet id, so each profile is seeded at most once until clearStarter
     * resets it; changing the prefix would leave previously set flags unread.
     */
    private fun flagKey(babyId: String) = "starter_kit_v1_$babyId"

    fun ensure(context: Context, packKey: String = PACK_KEY) {
        val baby = PetProfileStore.getCurrentProfile() ?: return
        val bid = baby.id
        // An already seeded pet returns here without reading its records.
        if (MMKVStore.getBoolean(flagKey(bid), false)) return
        // If the pet has any record whose id lacks the "starter_" prefix, nothing is seeded.
        if (PetProfileStore.getRecords(bid).isNotEmpty() && !PetProfileStore.getRecords(bid)
                .all { it.id.startsWith("starter_") }
        ) return
        // This return fires on any non-empty list, so seeding only continues when the pet has no
        // records at all, starter or otherwise.
        if (PetProfileStore.getRecords(bid).isNotEmpty()) return

        enrichProfile(baby)
        seedRecords(bid, packKey)
        seedSchedules(bid, packKey)
        seedHabits(bid, packKey)
        seedMilestones(bid, packKey)
        seedPhotos(context, bid, packKey)
        seedPackExtras(bid, packKey)
        PetPrepSeeds.ensureForBaby(bid)
        // The flag is written only after every seeder has returned; if one throws, it stays false,
        // and a later call is then stopped by the record check once records exist.
        MMKVStore.putBoolean(flagKey(bid), true)
    }

    /**
     * After clearing, a later ensure seeds again only if no records remain for this pet.
     */
    fun clearStarter(babyId: String) {
        PetProfileStore.clearStarterData(babyId)
        PetLocalStore.removeStarterForBaby(babyId)
        MMKVStore.putBoolean(flagKey(babyId), false)
    }

    private fun enrichProfile(baby: PetProfile) {
        // Only a weight of zero or less triggers enrichment; the birthday is set to 365 days ago,
        // and an existing non-blank breed is kept.
        if (baby.weightKg <= 0f) {
            val birth = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365)
            PetProfileStore.saveProfile(
                baby.copy(
                    breed = baby.breed.ifBlank { "中华田园犬" },
                    birthdayMs = birth,
                    weightKg = 5.8f,
                    heightCm = 28f,
                )
            )
        }
    }

    /**
     * Writes one record per entry of types, 18 in all, with ids starter_rec_0 to starter_rec_17.
     */
    private fun seedRecords(babyId: String, pack: String) {
        val now = System.currentTimeMillis()
        val day = TimeUnit.DAYS.toMillis(1)
        val titles = recordTitles(pack)
        val types = listOf(
            "DIARY", "FEED", "SLEEP", "GROWTH", "TEMP", "MEDICINE", "DIARY", "FEED", "GROWTH",
            "SLEEP", "DIARY", "GROWTH", "TEMP", "FEED", "MEDICINE", "DIARY", "GROWTH", "SLEEP",
        )
        types.forEachIndexed { i, type ->
            val ts = now - day * i - TimeUnit.HOURS.toMillis(i.toLong())
            // Weight rises by 0.05 per index, from 5.2 at i = 0 to 6.05 at i = 17. Titles repeat
            // every six records, moods every five, and the final flag is true for i = 0, 4, 8, 12
            // and 16.
            val weight = 5.2f + i * 0.05f
            PetProfileStore.addRecord(
                PetRecord(
                    "starter_rec_$i",
                    babyId,
                    type,
                    type,
                    ts,
                    titles[i % titles.size],
                    titles[i % titles.size],
                    listOf("HAPPY", "NORMAL", "CALM", "HAPPY", "NORMAL")[i % 5],
                    listOf(starterTag(pack, i)),
                    emptyList<String>(),
                    "",
                    mapOf(
                        "weight" to weight,
                        "duration" to (20 + i).toFloat(),
                        "distance" to 0.3f + i * 0.05f,
                    ),
                    i % 4 == 0,
                )
            )
        }
    }

    private fun seedSchedules(babyId: String, pack: String) {
        val now = System.currentTimeMillis()
        val list = scheduleTitles(pack)
        // Each Quadruple is unpacked into type, title, cycle and days since the last time. In
        // every entry shown, lastDays is smaller than cycle, e.g. 70 of 90.
        list.forEachIndexed { i, (type, title, cycle, lastDays) ->
            PetProfileStore.addSchedule(
                CareSchedule(
                    "starter_sch_$i",
                    babyId,
                    type,
                    title,
                    now - TimeUnit.DAYS.toMillis(lastDays.toLong()),
                    cycle,
                    false,
                )
            )
        }
    }

    private fun seedHabits(babyId: String, pack: String) {
        val names = habitNames(pack)
        val now = System.currentTimeMillis()
        // Covers today and the nine days before.
        for (i in 0 until 10) {
            val day = PetProfileStore.formatDay(now - TimeUnit.DAYS.toMillis(i.toLong()))
            names.forEachIndexed { idx, name ->
                if ((i + idx) % 2 == 0) {
                    PetProfileStore.addHabitCheck(
                        HabitCheck(
                            id = "starter_habit_${i}_$idx",
                            babyId = babyId,
                            habit = name,
                            day = day,
                            checkedAt = now - TimeUnit.DAYS.toMillis(i.toLong()),
                        )
                    )
                }
            }
        }
    }

    private fun seedMilestones(babyId: String, pack: String) {
        val now = System.currentTimeMillis()
        val list = milestoneTitles(pack)
        // Milestone i is dated (i + 1) × 30 days ago with age i + 3. For example, i = 0 gives 30
        // days ago, "3 月龄" and 3.
        list.forEachIndexed { i, title ->
            PetProfileStore.addMilestone(
                PetMilestone(
                    "starter_ms_$i",
                    babyId,
                    title,
                    now - TimeUnit.DAYS.toMillis((i + 1) * 30L),
                    "${i + 3} 月龄",
                    i + 3,
                    false,
                    "",
                )
            )
        }
    }

    private fun seedPhotos(context: Context, babyId: String, pack: String) {
        val now = System.currentTimeMillis()
        // mikan, yisheng and yiyue use dog pictures, every other pack uses cat pictures, e.g.
        // img_photo_dog_yiyue_01.
        val kind = if (pack == "mikan" || pack == "yisheng" || pack == "yiyue") "dog" else "cat"
        for (i in 1..4) {
            // The single "0" padding yields two digits only for the indexes 1 to 4 used here.
            val resName = "img_photo_${kind}_${pack}_0$i"
            // getIdentifier returns 0 when no drawable has that name. Such slots are skipped, so a
            // pack may get fewer than four photos.
            val resId = context.resources.getIdentifier(resName, "drawable", context.packageName)
            val uri = if (resId != 0) {
                "android.resource://${context.packageName}/$resId"
            } else ""
            if (uri.isBlank()) continue
            // Photos are fixed at 720×720 and dated i × 3 days back, e.g. photo 4 is 12 days old.
            PetProfileStore.addPhoto(
                PetPhoto(
                    "starter_photo_$i",
                    babyId,
                    uri,
                    720,
                    720,
                    0,
                    now - i * TimeUnit.DAYS.toMillis(3),
                    photoCaption(pack, i),
                    sceneName(pack, i),
                )
            )
        }
    }

    private fun seedPackExtras(babyId: String, pack: String) {
        // Only four pack keys add an extra entry; any other key adds nothing here.
        when (pack) {
            "taojin" -> PetLocalStore.addCourse(
                PetMedCourse(
                    "starter_course_0",
                    babyId,
                    "化毛膏",
                    "5cm",
                    1,
                    7,
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2),
                    2,
                    false,
                )
            )
            "dipu" -> PetLocalStore.addCase(
                PetMedicalCase(
                    "starter_case_0",
                    babyId,
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40),
                    "萌宠动物医院",
                    "王医生",
                    "年度体检",
                    "健康",
                    "常规检查",
                    268f,
                    0L,
                )
            )
            "tuoruisi" -> {
                // Marks at most the first two TRAVEL prep items that are not starter items as
                // done; if fewer exist, fewer are marked.
                PetLocalStore.getPrepItems(babyId, "TRAVEL")
                    .filter { !it.id.startsWith("starter_") }
                    .take(2)
                    .forEach { PetLocalStore.setPrepDone(it.id, true) }
            }
            "qichuang" -> PetLocalStore.addTarget(
                PetGrowthTarget(
                    "starter_tgt_0",
                    babyId,
                    "weight",
                    6.5f,
                    System.currentTimeMillis(),
                    false,
                )
            )
        }
    }

    /**
     * Every list has six titles, and seedRecords cycles through them with i % size.
     */
    private fun recordTitles(pack: String): List<String> = when (pack) {
        "yisheng" -> listOf("午后晒太阳", "梳毛十分钟", "学会握手", "公园慢跑", "晚餐加粮", "安静午睡")
        "taojin" -> listOf("体温36.8", "体重登记", "驱虫记录", "精神良好", "食欲正常", "排便成形")
        "dipu" -> listOf("完成梳毛", "剪指甲", "清洁耳朵", "换水", "补粮", "遛弯三十分钟")
        "tuoruisi" -> listOf("饮水量达标", "活动完成", "清洁牙齿", "梳毛", "补粮", "称重")
        "yiyue" -> listOf("晨间散步", "梳毛打卡", "训练召回", "玩球半小时", "晚间加餐", "睡前梳理")
        "qichuang" -> listOf("身高测量", "体重上升", "学会坐下", "第一次游泳", "体检通过", "新玩具")
        else -> listOf("窗边发呆", "午后打盹", "散步拍照", "梳毛", "零食时间", "夕阳剪影")
    }

    /**
     * Three tags per pack, picked by index % 3, so record 4 gets the second tag.
     */
    private fun starterTag(pack: String, index: Int): String = when (pack) {
        "dipu" -> listOf("管家", "待办", "执行")[index % 3]
        "tuoruisi" -> listOf("测算", "护理", "工具")[index % 3]
        "qichuang" -> listOf("成长", "印记", "里程碑")[index % 3]
        "taojin" -> listOf("登记", "指标", "归档")[index % 3]
        "yisheng" -> listOf("陪伴", "温柔", "日常")[index % 3]
        "yiyue" -> listOf("打卡", "活力", "坚持")[index % 3]
        else -> listOf("影像", "场景", "时光")[index % 3]
    }

    /**
     * taojin gets three schedules and every other pack gets four; ids follow the list position.
     */
    private fun scheduleTitles(pack: String): List<Quadruple<String, String, Int, Int>> = when (pack) {
        "taojin" -> listOf(
            Quadruple("VACCINE", "狂犬疫苗加强", 365, 320),
            Quadruple("DEWORM", "体内驱虫", 90, 70),
            Quadruple("CHECKUP", "年度体检", 365, 300),
        )
        else -> listOf(
            Quadruple("VACCINE", "三联疫苗", 365, 330),
            Quadruple("DEWORM", "体外驱虫", 30, 20),
            Quadruple("CLEAN", "洗澡美容", 21, 14),
            Quadruple("CHECKUP", "常规体检", 180, 150),
        )
    }

    /**
     * Each list has three names, which gives the 15-check pattern in seedHabits.
     */
    private fun habitNames(pack: String): List<String> = when (pack) {
        "yiyue" -> listOf("晨Walk", "梳毛", "补水")
        "yisheng" -> listOf("写手账", "梳毛", "互动")
        else -> listOf("散步", "梳毛", "清洁")
    }

    /**
     * Each list has three titles, so the milestone ages run from 3 to 5.
     */
    private fun milestoneTitles(pack: String): List<String> = when (pack) {
        "qichuang" -> listOf("满月纪念", "第一次洗澡", "换牙期")
        "yisheng" -> listOf("第一次回家", "学会名字", "完成疫苗")
        else -> listOf("领养纪念日", "第一次外出", "体检合格")
    }

    private fun photoCaption(pack: String, i: Int): String {
        val prefix = when (pack) {
            "mikan" -> "胶片瞬间"
            "yisheng" -> "手账插图"
            else -> "生活切片"
        }
        // For example, pack mikan with i = 2 gives "胶片瞬间·第2张".
        return "$prefix·第${i}张"
    }

    private fun sceneName(pack: String, i: Int): String {
        // The index is i - 1, so only the values 1 to 4 from seedPhotos are valid; anything else
        // throws IndexOutOfBoundsException.
        return if (pack == "mikan") {
            listOf("客厅", "阳台", "公园", "沙发")[i - 1]
        } else {
            listOf("居家", "户外", "阳台", "客厅")[i - 1]
        }
    }

    /**
     * A four-field holder that seedSchedules destructures into type, title, cycle and days since
     * the last time.
     */
    private data class Quadruple<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D,
    )
}
