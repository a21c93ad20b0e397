/*
 * Turns a pet's weight, age in months and species into a CareGuide of standard weight band, water,
 * activity, deworming and cleaning intervals and temperature range, with no stored state.
 * bodyCondition then grades a weight against the band that calculate produced, and the other
 * helpers convert pounds and inches or add a day interval to a millisecond timestamp.
 */
package com.dalvaren.maoqiudaily.util

import kotlin.math.roundToInt

/**
 * 本地护理计算 — 无需联网。
 *
 * 根据体重 / 年龄 / 种类给出饮水、活动、驱虫、清洁等护理建议，
 * 并提供下一次到期日推算、体况判定与单位换算。
 */
object PetCareCalculator {

    const val DEFAULT_MIN_WEIGHT = 1f
    const val DEFAULT_MAX_WEIGHT = 60f

    /** 标准体温区间（摄氏度） */
    val DOG_TEMP_RANGE = 38.5f..39.2f
    val CAT_TEMP_RANGE = 38.1f..39.2f

    /**
     * 护理建议：
     * - 标准体重区间 ≈ 体重 × 体重档位对应的上下浮动比例
     * - 饮水 ml ≈ 体重(kg) × 60（5 kg 以下）或 × 50
     * - 每日活动分钟按年龄段给出
     * - 驱虫 / 清洁周期（月）按年龄段给出
     * - 体温区间按种类给出
     */
    data class CareGuide(
        val standardMin: Float,
        val standardMax: Float,
        val waterMl: Int,
        val activityMinutes: Int,
        val dewormMonths: Int,
        val cleanMonths: Int,
        val tempMin: Float,
        val tempMax: Float,
    )

    fun calculate(species: String, weightKg: Float, ageMonths: Int): CareGuide {
        // 标准体重区间：按体重档位取上下浮动比例
        val clampW = weightKg.coerceIn(0.1f, 120f)
        /**
         * Tiers are checked from the top, so a weight falls into the first tier it is below; for
         * example, 8 kg gets 0.75 to 1.30, giving a band of 6 to 10 because 10.4 rounds down.
         */
        val (minPct, maxPct) = when {
            clampW < 3f -> 0.70f to 1.40f
            clampW < 10f -> 0.75f to 1.30f
            clampW < 25f -> 0.80f to 1.25f
            else -> 0.85f to 1.20f
        }
        /**
         * The floors of 1 and 2 keep a tiny pet's band from being empty: at 0.5 kg the raw 0.35
         * and 0.7 round to 0 and 1, then become 1 and 2.
         */
        val minStd = (clampW * minPct).roundToInt().coerceAtLeast(1).toFloat()
        val maxStd = (clampW * maxPct).roundToInt().coerceAtLeast(2).toFloat()

        // 饮水 ml: 体重(kg)×60（5 kg 以下）或 ×50
        val waterMl = (clampW * (if (clampW < 5f) 60 else 50)).roundToInt()

        // 每日活动分钟：按年龄段给出
        val activityMinutes = when {
            // Negative ages and ages of 120 months or more fall through to the else branch of 30
            // minutes.
            ageMonths in 0..5 -> 25   // 幼宠
            ageMonths in 6..11 -> 40
            ageMonths in 12..83 -> 60 // 成年
            ageMonths in 84..119 -> 45 // 老年期
            else -> 30
        }

        // 驱虫周期（月）：6 个月内 1 个月，1 岁内 2 个月，成年 3 个月
        val dewormMonths = when {
            ageMonths < 6 -> 1
            ageMonths < 12 -> 2
            else -> 3
        }

        // 清洁周期（月）：1 岁内 1、成年 2
        val cleanMonths = if (ageMonths < 12) 1 else 2

        /**
         * Any species other than "cat", unknown strings included, gets the dog range.
         */
        val tempRange = when (species) {
            "cat" -> CAT_TEMP_RANGE
            "dog" -> DOG_TEMP_RANGE
            else -> DOG_TEMP_RANGE
        }

        return CareGuide(
            standardMin = minStd,
            standardMax = maxStd,
            waterMl = waterMl,
            activityMinutes = activityMinutes,
            dewormMonths = dewormMonths,
            cleanMonths = cleanMonths,
            tempMin = tempRange.start,
            tempMax = tempRange.endInclusive,
        )
    }

    /** 判定体况：-1 偏瘦 / 0 标准 / 1 偏胖 / 2 明显超标 */
    fun bodyCondition(weightKg: Float, standardMin: Float, standardMax: Float): Int = when {
        weightKg < standardMin -> -1
        weightKg <= standardMax -> 0
        // With standardMax 10, weights up to 11.5 grade as 1 and anything above grades as 2; a
        // weight equal to standardMin grades as 0.
        weightKg <= standardMax * 1.15f -> 1
        else -> 2   // 明显超标
    }

    fun poundToKg(pound: Float): Float = pound * 0.45359236f

    fun inchToCm(inch: Float): Float = inch * 2.54f

    /** 根据最近一次日期 + 间隔天数，算下一次到期的时间戳 */
    fun nextDate(lastAt: Long, intervalDays: Int): Long =
        lastAt + (intervalDays * 86_400_000L)

    /** 给疫苗自动给出下一次建议天数：幼宠或第 1、2 针后 3 周加强，其余 1 年加强 */
    fun vaccineIntervalDays(ageMonths: Int, doseIndex: Int): Int = when {
        // Age is checked first, so a pet under 3 months gets 21 days whatever its dose index.
        ageMonths < 3 -> 21
        doseIndex in 1..2 -> 21
        else -> 365
    }
}
