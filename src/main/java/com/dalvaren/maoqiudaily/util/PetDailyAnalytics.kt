/*
 * Builds today's habit progress, a one-line Chinese summary and a walking streak for one pet. It
 * combines habit plans with check counts and records obtained through PetProfileStore,
 * PetDailyStore and PetLocalAnalytics.dayKey; todayInsight takes its counts from
 * todayHabitProgress.
 */
package com.dalvaren.maoqiudaily.util

import com.dalvaren.maoqiudaily.data.HabitPlan
import com.dalvaren.maoqiudaily.data.PetRecord
import kotlin.math.roundToInt

/**
 * 宠物本地分析：把散布在各 Store 里的零碎数据汇成今日节奏、连续天数等一句话洞察。
 */
object PetDailyAnalytics {

    /** 今日习惯完成 "已完成/总计"（逐习惯累计 perDay，按今日勾选次数上限 perDay 计）。 */
    fun todayHabitProgress(
        babyId: String,
        day: String,
        plans: List<HabitPlan>,
    ): Pair<Int, Int> {
        if (plans.isEmpty()) return 0 to 0
        var done = 0
        var total = 0
        plans.forEach { p ->
            total += p.perDay
            val c = PetProfileStore.countHabitChecks(babyId, p.name, day)
            // Capping at perDay stops extra check-ins from making up for missed habits: perDay 2
            // and 1 with 3 and 0 checks gives 2/3, not 3/3.
            done += c.coerceAtMost(p.perDay)
        }
        return done to total
    }

    /** 综合今日洞察一句话，如“今日习惯 2/3 · 出门 2 次 · 已记热量 210 千卡”。 */
    fun todayInsight(
        babyId: String,
        day: String,
        plans: List<HabitPlan>,
        records: List<PetRecord>,
    ): String {
        val (done, total) = todayHabitProgress(babyId, day, plans)
        // total is also 0 when every plan has perDay 0, not only when plans is empty.
        if (total == 0) return "添加习惯后，这里会出现今日节奏提示"
        val walks = PetDailyStore.walkRecords(babyId, records).count {
            PetLocalAnalytics.dayKey(it.timestamp) == day
        }
        val kcal = PetDailyStore.todayFeedKcal(babyId, records, day)
        val sb = StringBuilder()
        sb.append("今日习惯 $done/$total")
        if (walks > 0) sb.append(" · 出门 $walks 次")
        if (kcal > 0f) sb.append(" · 已记热量 ${kcal.roundToInt()} 千卡")
        if (done < total) sb.append("，还差 ${total - done} 项就满环啦")
        return sb.toString()
    }

    /** 散步连续打卡天数（按散步记录的自然日去重后计）。 */
    fun walkStreak(babyId: String, records: List<PetRecord>): Int {
        val days = PetDailyStore.walkRecords(babyId, records)
            .map { PetLocalAnalytics.dayKey(it.timestamp) }
            .toSet()
        if (days.isEmpty()) return 0
        var cursor = System.currentTimeMillis()
        // 若今天没打卡，从昨天起算
        if (PetLocalAnalytics.dayKey(cursor) !in days) cursor -= 86_400_000L
        var streak = 0
        while (PetLocalAnalytics.dayKey(cursor) in days) {
            streak += 1
            cursor -= 86_400_000L
        }
        return streak
    }
}
