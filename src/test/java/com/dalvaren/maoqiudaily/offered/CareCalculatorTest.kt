/*
 * Checks PetCareCalculator's functions with fixed inputs and exact expected values, with no
 * activity launched.
 */
package com.dalvaren.maoqiudaily.offered

import com.dalvaren.maoqiudaily.util.PetCareCalculator
import org.junit.Assert.assertEquals
import org.junit.Test

/** util.PetCareCalculator's rules. */
class CareCalculatorTest {

    @Test
    fun guideFollowsWeightBandAgeAndSpecies() {
        val kitten = PetCareCalculator.calculate("cat", 4f, 3)
        assertEquals(PetCareCalculator.CareGuide(3f, 5f, 240, 25, 1, 1, 38.1f, 39.2f), kitten)
        val oldDog = PetCareCalculator.calculate("dog", 30f, 100)
        assertEquals(PetCareCalculator.CareGuide(26f, 36f, 1500, 45, 3, 2, 38.5f, 39.2f), oldDog)
        // Tiny pets keep a non-zero range; unknown species take the dog's temperatures.
        val tiny = PetCareCalculator.calculate("rabbit", 0.5f, 8)
        assertEquals(PetCareCalculator.CareGuide(1f, 2f, 30, 40, 2, 1, 38.5f, 39.2f), tiny)
        assertEquals(30, PetCareCalculator.calculate("dog", 10f, 130).activityMinutes)
    }

    @Test
    fun bodyConditionAndNextDates() {
        assertEquals(-1, PetCareCalculator.bodyCondition(2.9f, 3f, 5f))
        // A weight equal to the upper bound of 5 still counts as in range.
        assertEquals(0, PetCareCalculator.bodyCondition(5f, 3f, 5f))
        // 5.75 is 15% over the upper bound of 5 and scores 1; 5.8, 16% over, scores 2.
        assertEquals(1, PetCareCalculator.bodyCondition(5.75f, 3f, 5f))
        assertEquals(2, PetCareCalculator.bodyCondition(5.8f, 3f, 5f))

        assertEquals(21, PetCareCalculator.vaccineIntervalDays(2, 5))
        assertEquals(21, PetCareCalculator.vaccineIntervalDays(12, 2))
        assertEquals(365, PetCareCalculator.vaccineIntervalDays(12, 3))
        // nextDate adds the days as 86,400,000 ms each: 1,000 ms plus 21 days.
        assertEquals(1_000L + 21 * 86_400_000L, PetCareCalculator.nextDate(1_000L, 21))
        // 10 lb is about 4.536 kg, checked to within 1e-5.
        assertEquals(4.5359236f, PetCareCalculator.poundToKg(10f), 1e-5f)
        assertEquals(25.4f, PetCareCalculator.inchToCm(10f), 1e-4f)
    }
}
