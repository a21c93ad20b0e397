/*
 * Builds the daily check-in rows by hand inside a LinearLayout instead of using a list adapter.
 * Both methods clear the container and then inflate one row per input item, so calling them again
 * with fresh data replaces everything shown. The click handlers only pass the chosen plan or index
 * back to the caller, which must record the action and bind again to update the rows.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.HabitPlan
import com.dalvaren.maoqiudaily.util.PetProfileStore

object DailyUiHelper {

    fun bindHabitList(
        container: LinearLayout,
        inflater: LayoutInflater,
        babyId: String,
        day: String,
        plans: List<HabitPlan>,
        onCheck: (HabitPlan) -> Unit
    ) {
        // Clearing first stops rows from piling up when the caller binds again after a check. An
        // empty plans list leaves the container empty.
        container.removeAllViews()
        plans.forEach { plan ->
            val row = inflater.inflate(R.layout.item_habit_row, container, false)
            row.findViewById<TextView>(R.id.tv_habit_name).text = plan.name
            // The count is read from the store by baby id, habit name and day. Two plans that
            // share a name therefore show the same count.
            val count = PetProfileStore.countHabitChecks(babyId, plan.name, day)
            // For example, 2 checks against a perDay of 3 shows "2 / 3 次". The count is not capped
            // at perDay, so 4 checks shows "4 / 3 次".
            row.findViewById<TextView>(R.id.tv_habit_progress).text =
                "$count / ${plan.perDay} 次"
            row.findViewById<View>(R.id.btn_habit_check).setOnClickListener {
                onCheck(plan)
            }
            container.addView(row)
        }
    }

    fun bindSimpleRows(
        container: LinearLayout,
        inflater: LayoutInflater,
        titles: List<String>,
        stateForIndex: (Int) -> String,
        onClick: (Int) -> Unit
    ) {
        container.removeAllViews()
        titles.forEachIndexed { index, title ->
            val row = inflater.inflate(R.layout.item_simple_check_row, container, false)
            row.findViewById<TextView>(R.id.tv_row_title).text = title
            // The state text comes from the caller for each position. Row 0 shows
            // stateForIndex(0), and so on.
            row.findViewById<TextView>(R.id.tv_row_state).text = stateForIndex(index)
            // The whole row is clickable here, while in the habit list only the check button
            // responds.
            row.setOnClickListener { onClick(index) }
            container.addView(row)
        }
    }
}
