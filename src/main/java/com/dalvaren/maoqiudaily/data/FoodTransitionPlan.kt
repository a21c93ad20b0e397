/*
 * Gson-mapped plan for moving a baby from an old food to a new one from a start day; active
 * defaults to true.
 */
package com.dalvaren.maoqiudaily.data

import com.google.gson.annotations.SerializedName

data class FoodTransitionPlan(
    @SerializedName("baby_id") val babyId: String,
    @SerializedName("start_day") val startDay: String, // 新添加食物开始的日期
    @SerializedName("old_food") val oldFood: String,
    @SerializedName("new_food") val newFood: String,
    @SerializedName("active") val active: Boolean = true,
)
