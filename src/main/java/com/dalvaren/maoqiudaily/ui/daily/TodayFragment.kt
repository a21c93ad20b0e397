/*
 * Renders the Today page for the selected pet: a top bar with a streak count and an insight
 * subtitle, three ritual cards, a seven-segment food-transition bar, and a to-do list.
 * renderContent drives each pass. It seeds store defaults first, then binds each section from the
 * stores. Every tap writes through PetGateway.persistNow and then calls reloadAndRender, so the
 * screen is rebuilt from stored state instead of being patched in place. Each bind method clears
 * its container first so that rebuilds do not duplicate views, and a blank pet id hides or
 * disables the data sections.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.FoodTransitionPlan
import com.dalvaren.maoqiudaily.data.HabitPlan
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.ui.profile.PetProfileWizardActivity
import com.dalvaren.maoqiudaily.ui.widget.PetPageFragment
import com.dalvaren.maoqiudaily.util.PetDailyAnalytics
import com.dalvaren.maoqiudaily.util.PetDailyStore
import com.dalvaren.maoqiudaily.util.PetGateway
import com.dalvaren.maoqiudaily.util.PetLocalAnalytics
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.PetSpineStore
import kotlin.math.roundToInt

/**
 * 今日：今日洞察头部 + 仪式卡片 + 换粮进度条 + 待办。
 */
class TodayFragment : PetPageFragment() {

    override fun layoutRes() = R.layout.fragment_today
    override fun topBarLayoutRes() = R.layout.view_top_bar_report
    override fun shouldShowPetBar() = true

    /**
     * The insight is built from today's day key, the pet's habit plans and realRecords; a blank id
     * passes an empty plan list instead of querying the store.
     */
    override fun topBarSubtitle(p: PetProfile): String {
        val today = PetLocalAnalytics.dayKey(System.currentTimeMillis())
        val plans = if (p.id.isBlank()) emptyList() else PetDailyStore.getHabitPlans(p.id)
        return PetDailyAnalytics.todayInsight(p.id, today, plans, realRecords)
    }

    override fun bindTopBar(bar: View, p: PetProfile?) {
        super.bindTopBar(bar, p)
        bindStreakHeroCard(bar, p)
    }

    /**
     * With no pet id the streak is forced to 0. With no profile the subtitle falls back to the
     * wizard string, because topBarSubtitle needs a non-null profile.
     */
    private fun bindStreakHeroCard(bar: View, p: PetProfile?) {
        val days = if (p?.id.isNullOrBlank()) 0 else PetLocalAnalytics.currentStreak(realRecords)
        bar.findViewById<TextView>(R.id.tv_report_streak)?.text = days.toString()
        bar.findViewById<TextView>(R.id.tv_pet_bar_sub)?.text =
            if (p == null) getString(R.string.wizard_subtitle_1) else topBarSubtitle(p)
    }

    override fun renderContent(view: View) {
        val p = profile
        val babyId = p?.id.orEmpty()
        val today = PetLocalAnalytics.dayKey(System.currentTimeMillis())
        // Defaults are ensured before getHabitPlans is read, so a pet on its first visit already
        // gets its default plans in this same pass.
        if (babyId.isNotBlank()) PetDailyStore.ensureDefaults(babyId)
        PetSpineStore.ensureDefaultMember()
        val plans = if (babyId.isBlank()) emptyList() else PetDailyStore.getHabitPlans(babyId)

        // The top bar is looked up by tag inside content_root and rebound here, because the streak
        // and subtitle change after each check-in.
        view.findViewById<ViewGroup>(R.id.content_root)?.findViewWithTag<View>(PetPageFragment.TAG_TOP_BAR)?.let { bar ->
            bindStreakHeroCard(bar, profile)
        }

        bindRituals(view, babyId, today)
        bindFoodBar(view, babyId, today)
        bindTodos(view, babyId, today, plans)

        view.findViewById<View>(R.id.btn_today_go_checkin)?.setOnClickListener {
            (activity as? MainActivity)?.selectTab(R.id.tab_checkin)
        }

        // The empty state is shown only when there is no profile; its action opens the profile
        // wizard.
        setEmptyState(
            profile == null,
            R.drawable.img_empty_tab,
            R.string.yy_today_task_empty,
            R.string.yy_today_task_hint,
            R.string.pet_bar_create
        ) {
            startActivity(Intent(requireContext(), PetProfileWizardActivity::class.java))
        }
    }

    /**
     * Each ritual is a triple of label resource, habit name used as the store key, and icon. A
     * card counts as done once at least one check for that habit exists today.
     */
    private fun bindRituals(view: View, babyId: String, today: String) {
        val container = view.findViewById<LinearLayout>(R.id.ll_today_rituals)
        container.removeAllViews()
        val rituals = listOf(
            Triple(R.string.yy_today_ritual_feed, "喂食", R.drawable.ic_ritual_feed),
            Triple(R.string.yy_today_ritual_walk, "遛弯", R.drawable.ic_ritual_walk),
            Triple(R.string.yy_today_ritual_water, "饮水", R.drawable.ic_ritual_water)
        )
        for ((titleRes, habitName, iconRes) in rituals) {
            val card = layoutInflater.inflate(R.layout.item_ritual_card, container, false)
            val done = babyId.isNotBlank() && PetProfileStore.countHabitChecks(babyId, habitName, today) > 0
            card.findViewById<android.widget.ImageView>(R.id.iv_ritual_icon)?.setImageResource(iconRes)
            card.findViewById<TextView>(R.id.tv_ritual_name).text = getString(titleRes)
            card.findViewById<TextView>(R.id.tv_ritual_state).text =
                getString(if (done) R.string.yy_today_ritual_done else R.string.yy_today_ritual_todo)
            card.setBackgroundResource(if (done) R.drawable.bg_glass_card_done else R.drawable.bg_glass_card)
            card.setOnClickListener {
                // Taps are ignored when there is no pet or the ritual is already done, so a ritual
                // card adds at most one check per day.
                if (babyId.isBlank() || done) return@setOnClickListener
                PetGateway.persistNow { PetProfileStore.addHabitCheckIn(babyId, habitName, today) }
                reloadAndRender()
            }
            container.addView(card)
        }
    }

    private fun bindFoodBar(view: View, babyId: String, today: String) {
        val section = view.findViewById<View>(R.id.card_food_bar)
        val desc = view.findViewById<TextView>(R.id.tv_food_bar_desc)
        val segmentsContainer = view.findViewById<LinearLayout>(R.id.ll_food_segments)
        segmentsContainer.removeAllViews()
        if (babyId.isBlank()) {
            section.visibility = View.GONE
            return
        }
        section.visibility = View.VISIBLE

        val transition = PetDailyStore.getFoodTransition(babyId)
        // onDays is -1 when there is no plan, which keeps every segment off. Otherwise it is the
        // first element of today's ratio, or 0 when the ratio is null.
        val onDays = if (transition == null) -1 else {
            PetDailyStore.foodTransitionRatio(babyId, today)?.first ?: 0
        }

        if (transition == null) {
            desc.text = getString(R.string.yy_today_food_bar_empty)
            // 无计划时提供一个直接入口：开始换粮（写入默认计划）
            section.setOnClickListener {
                // The default plan starts today with placeholder food names. The rerender that
                // follows then shows its progress.
                PetGateway.persistNow {
                    PetDailyStore.saveFoodTransition(
                        FoodTransitionPlan(
                            babyId = babyId,
                            startDay = today,
                            oldFood = "旧粮",
                            newFood = "新粮",
                            active = true
                        )
                    )
                }
                reloadAndRender()
            }
        } else {
            val ratio = PetDailyStore.foodTransitionRatio(babyId, today)
            // The second element of the ratio is a fraction, for example 0.25 becomes 25; a null
            // ratio gives 0. The day shown is onDays + 1, so onDays 2 reads as day 3.
            val pct = (((ratio?.second ?: 0f) * 100).roundToInt())
            desc.text = getString(R.string.yy_food_transition_ratio, onDays + 1, pct) +
                " · ${transition.oldFood} → ${transition.newFood}"
            // The start listener is cleared so that a tap cannot overwrite the existing plan.
            section.setOnClickListener(null)
        }

        // Seven equal-weight segments are drawn with a 4dp gap before each one after the first.
        // Segment i is lit when i <= onDays, so onDays 0 lights one segment and onDays 6 or more
        // lights all seven.
        for (i in 0 until 7) {
            val segment = View(requireContext())
            val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            if (i > 0) lp.marginStart = (4 * segment.resources.displayMetrics.density).toInt()
            segment.layoutParams = lp
            segment.setBackgroundResource(
                if (onDays >= 0 && i <= onDays) R.drawable.bg_segment_on else R.drawable.bg_segment_off
            )
            segmentsContainer.addView(segment)
        }
    }

    private fun bindTodos(view: View, babyId: String, today: String, plans: List<HabitPlan>) {
        val container = view.findViewById<LinearLayout>(R.id.ll_today_todos)
        val empty = view.findViewById<TextView>(R.id.tv_today_todo_empty)
        container.removeAllViews()
        // A blank id also hides the empty label, leaving the section blank instead of claiming
        // there is nothing to do.
        if (babyId.isBlank()) {
            empty.visibility = View.GONE
            return
        }

        // Reminders due today are listed before habit plans; tapping a reminder completes it and
        // rebuilds the list.
        val spineTodos = PetSpineStore.todayDue(babyId)
        for (reminder in spineTodos) {
            val card = layoutInflater.inflate(R.layout.item_glass_todo, container, false)
            card.findViewById<TextView>(R.id.tv_todo_title).text = reminder.title
            card.setOnClickListener {
                PetGateway.persistNow { PetSpineStore.completeReminder(reminder.id) }
                reloadAndRender()
            }
            container.addView(card)
        }

        for (plan in plans) {
            // Plans already fully checked today are skipped. For example, perDay 3 with 2 checks
            // shows "(2 / 3)", and one tap adds the third check, so the card disappears on
            // rerender.
            val done = PetProfileStore.countHabitChecks(babyId, plan.name, today)
            if (done >= plan.perDay) continue
            val card = layoutInflater.inflate(R.layout.item_glass_todo, container, false)
            card.findViewById<TextView>(R.id.tv_todo_title).text =
                "${plan.name}（$done / ${plan.perDay}）"
            card.setOnClickListener {
                PetGateway.persistNow { PetProfileStore.addHabitCheckIn(babyId, plan.name, today) }
                reloadAndRender()
            }
            container.addView(card)
        }

        // The empty label appears only when neither reminders nor open plans produced a card.
        empty.visibility = if (container.childCount == 0) View.VISIBLE else View.GONE
    }
}
