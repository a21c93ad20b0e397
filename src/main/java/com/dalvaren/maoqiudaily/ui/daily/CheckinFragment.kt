/*
 * Renders the check-in page for the current profile: a two-column grid of habit plans with today's
 * progress, a list of social items, and up to three training logs, plus entries to the training
 * form and guide. renderContent seeds daily defaults, computes one day key, and then calls each
 * bind method. Each bind method clears its container and rebuilds it, or leaves it empty when
 * there is no profile id. A tap on a habit cell or social row writes through PetGateway.persistNow
 * and then calls reloadAndRender, so changes appear by redrawing from the stores, not by editing
 * views in place.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.ui.profile.PetProfileWizardActivity
import com.dalvaren.maoqiudaily.ui.widget.PetPageFragment
import com.dalvaren.maoqiudaily.util.PetDailyStore
import com.dalvaren.maoqiudaily.util.PetGateway
import com.dalvaren.maoqiudaily.util.PetLocalAnalytics
import com.dalvaren.maoqiudaily.util.PetProfileStore

class CheckinFragment : PetPageFragment() {

    override fun layoutRes(): Int = R.layout.fragment_checkin

    override fun renderContent(view: View) {
        val profile = this.profile
        val babyId = profile?.id.orEmpty()
        // Defaults are seeded only for a real id, and before the bind methods read plans and
        // social items from the store.
        if (babyId.isNotBlank()) PetDailyStore.ensureDefaults(babyId)
        // One day key serves every habit count and check-in in this render, so a check-in is
        // recorded under the same day its count is read from.
        val today = PetLocalAnalytics.dayKey(System.currentTimeMillis())

        bindHabitGrid(view, babyId, today)
        bindSocial(view, babyId)
        bindTraining(view, babyId)

        view.findViewById<View>(R.id.btn_ck_train).setOnClickListener {
            if (babyId.isBlank()) return@setOnClickListener
            startActivity(TrainingFormActivity.intent(requireContext(), babyId))
        }

        view.findViewById<View>(R.id.card_train_guide_entry).setOnClickListener {
            // Species may be null here when there is no profile; it is passed on as is.
            startActivity(TrainingGuideActivity.intent(requireContext(), this.profile?.species))
        }

        // The empty state shows only when there is no profile; the bind methods have already left
        // their containers empty in that case.
        setEmptyState(
            visible = profile == null,
            artRes = R.drawable.img_empty_tab,
            titleRes = R.string.yy_ck_matrix_empty,
            descRes = R.string.yy_ck_matrix_hint,
            actionRes = R.string.pet_bar_create,
            onAction = {
                startActivity(Intent(requireContext(), PetProfileWizardActivity::class.java))
            },
        )
    }

    private fun bindHabitGrid(view: View, babyId: String, today: String) {
        val grid = view.findViewById<LinearLayout>(R.id.ll_ck_habit_grid)
        // Clearing first matters because each tap re-runs rendering through reloadAndRender;
        // without it, rows would pile up.
        grid.removeAllViews()
        if (babyId.isBlank()) return
        val plans = PetDailyStore.getHabitPlans(babyId)
        // A new row starts at every even index, so plans 0 and 1 share the first row, plans 2 and
        // 3 the second, and so on.
        var row: LinearLayout? = null
        plans.forEachIndexed { index, plan ->
            if (index % 2 == 0) {
                row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                }
                grid.addView(row)
            }
            // The cell is inflated with the row as parent so it gets that row's layout params, but
            // it isn't attached until it is added below.
            val cell = layoutInflater.inflate(R.layout.item_habit_grid_cell, row, false)
            val count = PetProfileStore.countHabitChecks(babyId, plan.name, today)
            // A plan is done once today's count reaches perDay: with perDay 2, a count of 1 is not
            // done and a count of 2 is; a perDay of 0 counts as done at once.
            val done = count >= plan.perDay
            cell.findViewById<TextView>(R.id.tv_habit_cell_name).text = plan.name
            cell.findViewById<TextView>(R.id.tv_habit_cell_count).text =
                getString(R.string.yy_ck_count_ratio, count, plan.perDay)
            val check = cell.findViewById<TextView>(R.id.btn_habit_cell_done)
            if (done) {
                check.setBackgroundResource(R.drawable.bg_circle_check)
                check.text = getString(R.string.yy_ck_done_mark)
            } else {
                check.setBackgroundResource(R.drawable.bg_circle_check_empty)
                check.text = ""
                // Only unfinished cells get a click handler, so this grid can't record check-ins
                // past perDay.
                check.setOnClickListener {
                    // The write completes before reloadAndRender, so the redraw reads the new
                    // count.
                    PetGateway.persistNow {
                        PetProfileStore.addHabitCheckIn(babyId, plan.name, today)
                    }
                    reloadAndRender()
                }
            }
            row?.addView(cell)
            // Fill the empty half of an odd last row so the cell keeps its width
            if (index == plans.lastIndex && plans.size % 2 == 1) {
                // With five plans, index 4 starts a third row alone, so this zero-width, weight-1
                // spacer fills the rest of that row.
                val spacer = View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 1, 1f).apply {
                        setMargins(6, 6, 6, 6)
                    }
                }
                row?.addView(spacer)
            }
        }
    }

    private fun bindSocial(view: View, babyId: String) {
        val wrap = view.findViewById<LinearLayout>(R.id.ll_ck_social)
        wrap.removeAllViews()
        if (babyId.isBlank()) return
        PetDailyStore.getSocialItems(babyId).forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_social_row, wrap, false)
            val title = row.findViewById<TextView>(R.id.tv_social_title)
            val mark = row.findViewById<TextView>(R.id.tv_social_mark)
            title.text = item.title
            if (item.done) {
                title.setTextColor(requireContext().getColor(R.color.text_secondary))
                // Or-ing and and-not-ing set or clear only the strike-through bit and leave the
                // TextView's other paint flags untouched.
                title.paintFlags = title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                mark.setBackgroundResource(R.drawable.bg_circle_check)
                mark.text = getString(R.string.yy_ck_done_mark)
            } else {
                title.setTextColor(requireContext().getColor(R.color.text_primary))
                title.paintFlags = title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                mark.setBackgroundResource(R.drawable.bg_circle_check_empty)
                mark.text = ""
            }
            row.setOnClickListener {
                PetGateway.persistNow {
                    // The new state flips the one captured when this row was bound; since every
                    // tap rebuilds the rows, that captured value matches the store.
                    PetDailyStore.toggleSocial(item.id, !item.done)
                }
                reloadAndRender()
            }
            wrap.addView(row)
        }
    }

    private fun bindTraining(view: View, babyId: String) {
        val wrap = view.findViewById<LinearLayout>(R.id.ll_ck_train)
        wrap.removeAllViews()
        if (babyId.isBlank()) return
        // At most the first three logs are shown, in the order getTrainingLogs returns them.
        PetDailyStore.getTrainingLogs(babyId).take(3).forEach { log ->
            val card = layoutInflater.inflate(R.layout.item_training_card, wrap, false)
            card.findViewById<TextView>(R.id.tv_train_title).text =
                getString(R.string.yy_train_card_fmt, log.skill, log.durationMin)
            card.findViewById<TextView>(R.id.tv_train_sub).text =
                log.note.ifBlank { getString(if (log.success) R.string.yy_train_tier_ok else R.string.yy_train_tier_partial) }
            wrap.addView(card)
        }
    }
}
