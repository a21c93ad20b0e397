/*
 * Describes a dated reminder for a baby as a Gson-mapped data class, with snake_case JSON keys.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

/**
 * When built in Kotlin code, advance days default to 7, 3, 1 and 0, done to false, and snoozeUntil
 * to 0L.
 */
data class PetReminderItem(
    @SerializedName("id")
    val id: String,
    @SerializedName("baby_id")
    val babyId: String,
    @SerializedName("kind")
    val kind: String,
    @SerializedName("title")
    val title: String,
    @SerializedName("due_at")
    val dueAt: Long,
    @SerializedName("repeat_rule")
    val repeatRule: String,
    @SerializedName("advance_days")
    val advanceDays: List<Int> = listOf(7, 3, 1, 0),
    @SerializedName("done")
    val done: Boolean = false,
    @SerializedName("snooze_until")
    val snoozeUntil: Long = 0L
)
