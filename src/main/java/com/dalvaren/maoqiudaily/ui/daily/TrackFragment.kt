/*
 * Runs a walk timer for the current profile and lists its recent walks. Start, pause and end
 * buttons change shared fields for the start time, the total paused time and the start of the
 * current pause. A main-looper Handler redraws elapsed time, distance, pace and load once a second
 * while the walk runs unpaused. Distance comes from WalkLocationTracker when location permission
 * is granted, or is estimated from minutes otherwise. Ending a walk opens a tag sheet whose save
 * button stores a WALK diary PetRecord through PetGateway.persist, then resets every walk field
 * and re-renders. History shows walks inside the selected 7, 30 or 90 day range.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.NestedScrollView
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.PetRecord
import com.dalvaren.maoqiudaily.ui.profile.PetProfileWizardActivity
import com.dalvaren.maoqiudaily.ui.widget.PetPageFragment
import com.dalvaren.maoqiudaily.ui.widget.PetSegmentedView
import com.dalvaren.maoqiudaily.util.PetDailyStore
import com.dalvaren.maoqiudaily.util.PetGateway
import com.dalvaren.maoqiudaily.util.PetLocalAnalytics
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.WalkLocationTracker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

class TrackFragment : PetPageFragment() {

    override fun layoutRes(): Int = R.layout.fragment_track

    /**
     * Wall-clock start of the current walk. It is 0 when no walk is running, and updateWalkTimer
     * then shows 00:00.
     */
    private var walkStartMs = 0L
    /**
     * Sum of all closed pauses, subtracted from elapsed time both on screen and when the walk is
     * saved.
     */
    private var pausedAccumMs = 0L
    /**
     * Start of the pause in progress, or 0 when there is none. updateWalkTimer subtracts the open
     * span live, so the clock holds still during a pause.
     */
    private var pauseStartedMs = 0L
    private var walkRunning = false
    private var walkPaused = false
    /**
     * Only 7, 30 or 90 are ever set, by the range tabs. renderContent maps the value back to a tab
     * index.
     */
    private var chartDays = 30
    /**
     * Kept in the fragment rather than the sheet, so a sheet closed without saving reopens with
     * the same chips checked. It is cleared only after a save.
     */
    private val selectedTags = mutableSetOf<String>()
    private var locationTracker: WalkLocationTracker? = null
    private var locationEnabled = false
    /**
     * Profile id of a walk waiting on the permission result. It is null when a permission result
     * should not start a walk.
     */
    private var pendingStartAfterPermission: String? = null

    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            locationEnabled = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                    grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
            if (!locationEnabled) {
                Toast.makeText(
                    requireContext(),
                    R.string.yy_tk_location_denied,
                    Toast.LENGTH_SHORT
                ).show()
            }
            // The walk starts even after a denial, with locationEnabled false, so distance falls
            // back to the per-minute estimate. The fragment's view is passed, and beginWalk gives
            // up if it is gone.
            pendingStartAfterPermission?.let { babyId ->
                pendingStartAfterPermission = null
                if (babyId.isNotBlank()) beginWalk(babyId, view)
            }
        }

    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 1000 ms only while the walk runs unpaused, so pausing or finishing
     * a walk stops the loop after at most one more tick.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            updateWalkTimer()
            if (walkRunning && !walkPaused) timerHandler.postDelayed(this, 1000L)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A walk still running when the view was destroyed ticks and tracks again on the new view.
        if (walkRunning && !walkPaused) {
            if (locationEnabled) tracker().start()
            timerHandler.post(timerTick)
        }
    }

    /**
     * Only tracking and ticking stop here. The walk fields survive, so onViewCreated can resume
     * them on the next view.
     */
    override fun onDestroyView() {
        locationTracker?.stop()
        timerHandler.removeCallbacks(timerTick)
        super.onDestroyView()
    }

    override fun renderContent(view: View) {
        // A missing profile gives a blank id, which leaves the walk list empty and makes the start
        // and end buttons do nothing.
        val babyId = profile?.id.orEmpty()
        val walks = if (babyId.isBlank()) emptyList() else PetDailyStore.walkRecords(babyId, realRecords)

        bindWalkCard(view, babyId)
        bindHistory(view, walks, babyId)

        val rangeTabs = listOf(
            getString(R.string.yy_tk_range_7),
            getString(R.string.yy_tk_range_30),
            getString(R.string.yy_tk_range_90)
        )
        // Any value other than 7 or 90 selects the middle tab.
        val rangeIndex = when (chartDays) {
            7 -> 0
            90 -> 2
            else -> 1
        }
        bindSegmented(R.id.w_yy_tk_range, rangeTabs, rangeIndex)
        // Changing range only rebuilds history from the walks list already loaded. The store is
        // not queried again.
        view.findViewById<PetSegmentedView>(R.id.w_yy_tk_range).setOnSelected { index, _ ->
            chartDays = when (index) {
                0 -> 7
                2 -> 90
                else -> 30
            }
            bindHistory(view, walks, babyId)
        }

        // Shown only when there is no profile. Its action opens the profile wizard.
        setEmptyState(
            visible = profile == null,
            artRes = R.drawable.img_empty_tab,
            titleRes = R.string.yy_tk_timeline_empty,
            descRes = R.string.yy_tk_timeline_hint,
            actionRes = R.string.pet_bar_create
        ) {
            startActivity(Intent(requireContext(), PetProfileWizardActivity::class.java))
        }
    }

    private fun tracker(): WalkLocationTracker {
        // Created lazily on first use and then reused for every walk. beginWalk resets it to clear
        // the last walk's distance.
        return locationTracker ?: WalkLocationTracker(requireContext()).also { locationTracker = it }
    }

    private fun bindWalkCard(view: View, babyId: String) {
        val startBtn = view.findViewById<TextView>(R.id.btn_walk_start)
        val pauseBtn = view.findViewById<TextView>(R.id.btn_walk_pause)
        val endBtn = view.findViewById<TextView>(R.id.btn_walk_end)
        // Redraws timer and buttons from the fields, so re-rendering in the middle of a walk keeps
        // the running state on screen.
        updateWalkTimer(view)
        refreshWalkControls(view)

        startBtn.setOnClickListener {
            if (babyId.isBlank() || walkRunning) return@setOnClickListener
            // Without permission, the id is stored and the request is launched. The walk then
            // starts in the result callback, not here.
            if (!tracker().hasPermission()) {
                pendingStartAfterPermission = babyId
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
                return@setOnClickListener
            }
            locationEnabled = true
            beginWalk(babyId, view)
        }

        pauseBtn.setOnClickListener {
            if (!walkRunning) return@setOnClickListener
            // Resuming adds the pause span to the total. For example, a pause from 10:00:00 to
            // 10:02:30 adds 150000 ms.
            if (walkPaused) {
                pausedAccumMs += System.currentTimeMillis() - pauseStartedMs
                pauseStartedMs = 0L
                walkPaused = false
                pauseBtn.text = getString(R.string.yy_tk_pause)
                if (locationEnabled) tracker().start()
                timerHandler.post(timerTick)
            } else {
                // Pausing records when the pause began, stops the tick loop and stops location
                // updates.
                walkPaused = true
                pauseStartedMs = System.currentTimeMillis()
                pauseBtn.text = getString(R.string.yy_tk_resume)
                timerHandler.removeCallbacks(timerTick)
                if (locationEnabled) tracker().stop()
            }
            updateWalkTimer(view)
            refreshWalkControls(view)
        }

        endBtn.setOnClickListener {
            if (babyId.isBlank() || !walkRunning) return@setOnClickListener
            // Ending while paused folds the open pause into the paused total, so time since the
            // pause is not counted as walking. The pause then counts on from now, so a sheet closed
            // without saving, followed by another end or a resume, does not add it twice.
            if (walkPaused && pauseStartedMs > 0L) {
                val now = System.currentTimeMillis()
                pausedAccumMs += now - pauseStartedMs
                pauseStartedMs = now
            }
            // Example: a walk started at 10:00:00 with 120000 ms paused and ended at 10:25:30
            // gives 1410000 ms.
            val elapsedMs = (System.currentTimeMillis() - walkStartMs - pausedAccumMs).coerceAtLeast(0L)
            // Whole minutes are truncated, so 1410000 ms gives 23. Anything under a minute is
            // saved as 1.
            val durationMin = (elapsedMs / 60000L).toInt().coerceAtLeast(1)
            // Without location, distance is estimated at 0.05 km per minute
            val distance = if (locationEnabled) {
                tracker().getDistanceKm()
            } else {
                // For example, 23 minutes gives 1.15 km.
                durationMin * 0.05f
            }
            // The walk stays running and unpaused until a save completes, so closing the sheet
            // leaves the end button active.
            if (locationEnabled) tracker().stop()
            showTagSheet(babyId, durationMin, distance)
        }
    }

    /**
     * The view may be null when this is called from the permission callback. It then falls back to
     * the fragment's view, and does nothing if that is gone too.
     */
    private fun beginWalk(babyId: String, view: View?) {
        val root = view ?: this.view ?: return
        walkRunning = true
        walkPaused = false
        walkStartMs = System.currentTimeMillis()
        pausedAccumMs = 0L
        pauseStartedMs = 0L
        tracker().reset()
        // The tracker is reset even without location, and is started only when location is
        // allowed.
        if (locationEnabled) tracker().start()
        root.findViewById<TextView>(R.id.btn_walk_start).visibility = View.GONE
        timerHandler.post(timerTick)
        updateWalkTimer(root)
        refreshWalkControls(root)
    }

    /**
     * Disables and dims pause and end while no walk runs, and sets the pause label to match the
     * paused state.
     */
    private fun refreshWalkControls(view: View?) {
        val root = view ?: this.view ?: return
        val pauseBtn = root.findViewById<TextView>(R.id.btn_walk_pause)
        val endBtn = root.findViewById<TextView>(R.id.btn_walk_end)
        root.findViewById<TextView>(R.id.btn_walk_start).visibility =
            if (walkRunning) View.GONE else View.VISIBLE
        pauseBtn.isEnabled = walkRunning
        endBtn.isEnabled = walkRunning
        pauseBtn.alpha = if (walkRunning) 1f else 0.45f
        endBtn.alpha = if (walkRunning) 1f else 0.45f
        if (!walkRunning) {
            pauseBtn.text = getString(R.string.yy_tk_pause)
        } else {
            pauseBtn.text = if (walkPaused) getString(R.string.yy_tk_resume) else getString(R.string.yy_tk_pause)
        }
    }

    /**
     * Builds a bottom sheet showing the walk summary and three fixed, checkable tag chips. The
     * walk is saved only when its save button is tapped.
     */
    private fun showTagSheet(babyId: String, durationMin: Int, distance: Float) {
        val dialog = BottomSheetDialog(requireContext())
        val sheet = layoutInflater.inflate(R.layout.sheet_walk_tags, null, false)
        val chipGroup = sheet.findViewById<ChipGroup>(R.id.cg_walk_tags)
        sheet.findViewById<TextView>(R.id.tv_sheet_timer_summary).text =
            getString(R.string.yy_tk_sheet_summary, durationMin, distance)
        listOf(
            getString(R.string.yy_tk_tag_rain),
            getString(R.string.yy_tk_tag_night),
            getString(R.string.yy_tk_tag_buddy)
        ).forEach { tag ->
            chipGroup.addView(
                Chip(requireContext()).apply {
                    text = tag
                    isCheckable = true
                    // Chips start out checked from tags chosen earlier, because the sheet is
                    // rebuilt each time it opens.
                    isChecked = selectedTags.contains(tag)
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) selectedTags.add(tag) else selectedTags.remove(tag)
                    }
                }
            )
        }
        sheet.findViewById<TextView>(R.id.btn_walk_sheet_save).setOnClickListener {
            // Tags are copied before persisting, because onComplete clears selectedTags.
            val tags = selectedTags.toList()
            // 40 minutes or more shows the load-warning toast instead of the saved toast.
            // updateWalkTimer uses the same threshold.
            val warn = durationMin >= 40
            // The block stores one DIARY/WALK record. The onComplete callback resets every walk
            // field and the tracker, clears the tags, closes the sheet and reloads the page.
            PetGateway.persist(
                block = {
                    PetProfileStore.addRecord(
                        PetRecord(
                            id = UUID.randomUUID().toString(),
                            babyId = babyId,
                            type = "DIARY",
                            category = "WALK",
                            timestamp = System.currentTimeMillis(),
                            title = "出门 $durationMin 分钟",
                            content = tags.joinToString(" · ").ifBlank { "日常出门" },
                            mood = "NORMAL",
                            tags = tags,
                            mediaUrls = emptyList(),
                            location = "",
                            metrics = mapOf(
                                "duration" to durationMin.toFloat(),
                                "distance" to distance,
                                "sniff" to 0f,
                                "temp" to 0f
                            ),
                            false
                        )
                    )
                },
                onComplete = {
                    walkStartMs = 0L
                    pausedAccumMs = 0L
                    pauseStartedMs = 0L
                    walkRunning = false
                    walkPaused = false
                    locationTracker?.reset()
                    selectedTags.clear()
                    dialog.dismiss()
                    Toast.makeText(
                        requireContext(),
                        getString(if (warn) R.string.yy_tk_load_warn else R.string.yy_tk_saved),
                        Toast.LENGTH_SHORT
                    ).show()
                    reloadAndRender()
                }
            )
        }
        dialog.setContentView(sheet)
        dialog.show()
    }

    /**
     * Rebuilds the history list from scratch on each call, so switching the range never leaves old
     * rows behind.
     */
    private fun bindHistory(view: View, walks: List<PetRecord>, babyId: String) {
        val historyLayout = view.findViewById<LinearLayout>(R.id.ll_walk_history)
        historyLayout.removeAllViews()
        // The offset is -(chartDays - 1), so 7 days gives -6. Records at or after that start point
        // are kept.
        val startMs = PetLocalAnalytics.dayStartOffset(-(chartDays - 1))
        val fmt = SimpleDateFormat("MM-dd", Locale.getDefault())
        val rows = walks
            .filter { it.timestamp >= startMs }
            .take(20)

        // The placeholder appears only when a profile exists. Its button scrolls to the timer and
        // starts a walk.
        if (rows.isEmpty() && babyId.isNotBlank()) {
            historyLayout.addView(
                layoutInflater.inflate(R.layout.layout_empty_walk_history, historyLayout, false).apply {
                    findViewById<TextView>(R.id.btn_walk_history_add).setOnClickListener {
                        scrollToWalkTimerAndStart(view, babyId)
                    }
                }
            )
            return
        }

        rows.forEach { record ->
            val item = layoutInflater.inflate(R.layout.item_walk_history, historyLayout, false)
            val day = fmt.format(Date(record.timestamp))
            // The saved duration metric is rounded, and a record without it shows 0 minutes.
            val minutes = (record.metrics["duration"] ?: 0f).roundToInt()
            // The format is MM-dd, so the last two characters are the day of the month, for
            // example "07-14" gives "14".
            item.findViewById<TextView>(R.id.tv_walk_day).text = day.takeLast(2)
            item.findViewById<TextView>(R.id.tv_walk_main).text =
                getString(R.string.yy_tk_history_fmt, day, minutes)
            item.findViewById<TextView>(R.id.tv_walk_tags).text =
                record.tags.joinToString(" · ").ifBlank { record.content }
            historyLayout.addView(item)
        }
    }

    private fun scrollToWalkTimerAndStart(view: View, babyId: String) {
        val timerCard = view.findViewById<View>(R.id.card_walk_timer)
        if (timerCard != null) {
            // The scroll is posted so it runs after layout, once the card's top position has been
            // measured.
            view.findViewById<View>(R.id.scroll_root)?.post {
                (view.findViewById<View>(R.id.scroll_root) as? NestedScrollView)
                    ?.smoothScrollTo(0, timerCard.top)
            }
        }
        // While a walk is already running, the page only scrolls.
        if (walkRunning) return
        if (!tracker().hasPermission()) {
            pendingStartAfterPermission = babyId
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            locationEnabled = true
            beginWalk(babyId, view)
        }
    }

    /**
     * Defaults to the fragment's view, so the tick Runnable can call it without arguments. It
     * returns quietly if the view or the timer text is gone.
     */
    private fun updateWalkTimer(view: View? = this.view) {
        val root = view ?: return
        val timerView = root.findViewById<TextView>(R.id.tv_walk_timer) ?: return
        val distanceView = root.findViewById<TextView>(R.id.tv_walk_distance)
        val paceView = root.findViewById<TextView>(R.id.tv_walk_pace)
        val loadView = root.findViewById<TextView>(R.id.tv_walk_load)
        val pausedNow = if (walkPaused && pauseStartedMs > 0L) {
            System.currentTimeMillis() - pauseStartedMs
        } else {
            0L
        }
        // Example: 25 minutes 30 seconds after start, with 120 s paused, gives 1410 s, which shows
        // as 23:30.
        val sec = if (!walkRunning || walkStartMs <= 0L) {
            0
        } else {
            ((System.currentTimeMillis() - walkStartMs - pausedAccumMs - pausedNow) / 1000L)
                .toInt()
                .coerceAtLeast(0)
        }
        val m = sec / 60
        val s = sec % 60
        timerView.text = String.format("%02d:%02d", m, s)

        // At least 1 minute once any second has passed, so 30 s counts as 1 minute and gives a
        // 0.05 km estimate.
        val minutes = m.coerceAtLeast(if (sec > 0) 1 else 0)
        val tracker = locationTracker
        val distance = when {
            // Live distance is used only when location is allowed and a tracker exists. Otherwise
            // a running walk uses 0.05 km per minute.
            walkRunning && locationEnabled && tracker != null -> tracker.getDistanceKm()
            walkRunning -> minutes * 0.05f
            else -> 0f
        }
        distanceView?.text = if (walkRunning && locationEnabled) {
            getString(R.string.yy_tk_distance_fmt, distance)
        } else if (walkRunning) {
            getString(R.string.yy_tk_distance_fmt, distance)
        } else {
            getString(R.string.yy_tk_distance_fmt, 0f)
        }
        paceView?.text = when {
            walkRunning && locationEnabled && tracker != null -> {
                // The tracker may return no pace, for example before any distance is recorded, and
                // a dash is shown then.
                tracker.paceMinPerKm(sec)?.let { getString(R.string.yy_tk_pace_fmt, it) } ?: "—"
            }
            // For the estimate, minutes / (minutes * 0.05) always comes to 20, so the pace shows
            // 20 min/km.
            walkRunning && distance > 0f ->
                getString(R.string.yy_tk_pace_fmt, (minutes / distance).roundToInt().coerceAtLeast(1))
            else -> "—"
        }
        // At 40 minutes or more of walking, the load warning replaces the normal load text.
        loadView?.text = if (minutes >= 40) {
            getString(R.string.yy_tk_load_warn)
        } else {
            getString(R.string.yy_tk_load_ok)
        }
    }
}
