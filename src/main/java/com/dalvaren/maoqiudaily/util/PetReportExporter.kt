/*
 * Builds two shareable plain-text reports from data and counts the caller passes in. Derived
 * figures such as overdue schedules, longest streak and weight change come from PetLocalAnalytics.
 * shareText hands any finished text to the system share chooser.
 */
package com.dalvaren.maoqiudaily.util

import android.content.Context
import android.content.Intent
import com.dalvaren.maoqiudaily.data.CareSchedule
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.data.PetRecord

/**
 * 健康小结 / 成长报告 纯手机端生成 —— 纯计算 + 纯文本。
 * 输入都是已本地化的档案数据，输出可直接分享。
 */
object PetReportExporter {

    /** 健康小结：记录数 / 最长连续天 / 护理计划与逾期 / 就诊与用药 / 档案摘要。 */
    fun buildHealthSummary(
        profile: PetProfile?,
        records: List<PetRecord>,
        schedules: List<CareSchedule>,
        cases: Int,
        courses: Int,
    ): String {
        // A null profile or a blank name prints "—".
        val name = profile?.name?.takeIf { it.isNotBlank() } ?: "—"
        // Only the sizes of the analytics results are used. The count line prints records.size
        // exactly as passed in, so the caller decides which records it covers.
        val overdue = PetLocalAnalytics.overdueSchedules(schedules).size
        val streak = PetLocalAnalytics.longestStreak(records)
        return buildString {
            appendLine("【健康小结】")
            appendLine("档案：$name")
            appendLine("近30日记录：${records.size} 条")
            appendLine("最长连续：$streak 天")
            appendLine("护理计划：${schedules.size} 项，逾期 $overdue 项")
            appendLine("就诊记录：$cases 次")
            appendLine("用药疗程：$courses 个")
            appendLine("—— 本报告由当前档案数据生成")
        }
    }

    /** 成长报告：里程碑 + 进行中目标 + 近 30 日体重变化。 */
    fun buildGrowthReport(
        profile: PetProfile?,
        records: List<PetRecord>,
        milestones: Int,
        targets: Int,
    ): String {
        val name = profile?.name?.takeIf { it.isNotBlank() } ?: "—"
        // The weight change is requested for the "weight" metric over a 30 window.
        val weightDelta = PetLocalAnalytics.metricDelta(records, "weight", 30)
        return buildString {
            appendLine("【成长报告】")
            appendLine("档案：$name")
            appendLine("里程碑：$milestones 个")
            appendLine("进行中目标：$targets 个")
            // String.format uses the default locale, so 0.5 prints as "0.50" in some locales and
            // "0,50" in others.
            appendLine("近30日体重变化：${"%.2f".format(weightDelta)} kg")
            appendLine("—— 本报告由当前档案数据生成")
        }
    }

    /** 调起系统分享面板。 */
    fun shareText(context: Context, title: String, body: String) {
        // The subject and the body go in separate extras, so receiving apps that ignore the
        // subject still get the whole body.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // The chooser reuses the title as its heading and shows the picker every time, instead of
        // using a default app.
        context.startActivity(Intent.createChooser(intent, title))
    }
}
