/*
 * Provides the base fragment for pet pages. It inflates a subclass layout, can inject a shared
 * current-pet bar, loads the current profile's data from local stores, and substitutes
 * PetDemoPreview samples wherever a module's real list is empty. Each refresh runs reloadData,
 * then the subclass's renderContent, then rebinds the pet bar and the sample-data banner; this
 * runs on view creation, on every onResume, from reloadAndRender, and after a pet is picked in the
 * bottom sheet. Subclasses read the profile, the real* lists and their display counterparts as
 * shared state, and both the banner and setEmptyState depend on isShowingDemoData. The widget
 * helpers look up their view by id on the current fragment view and do nothing when it is absent.
 */
package com.dalvaren.maoqiudaily.ui.widget

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.CareSchedule
import com.dalvaren.maoqiudaily.data.HabitCheck
import com.dalvaren.maoqiudaily.data.PetGrowthTarget
import com.dalvaren.maoqiudaily.data.PetMedCourse
import com.dalvaren.maoqiudaily.data.PetMedicalCase
import com.dalvaren.maoqiudaily.data.PetMilestone
import com.dalvaren.maoqiudaily.data.PetPhoto
import com.dalvaren.maoqiudaily.data.PetPrepItem
import com.dalvaren.maoqiudaily.data.PetProfile
import com.dalvaren.maoqiudaily.data.PetRecord
import com.dalvaren.maoqiudaily.ui.profile.PetProfileWizardActivity
import com.dalvaren.maoqiudaily.util.PetDemoPreview
import com.dalvaren.maoqiudaily.util.PetLocalAnalytics
import com.dalvaren.maoqiudaily.util.PetLocalStore
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * 宠物业务包页面基类。
 *
 * 约定：
 *  - 子页渲染从 [records] / [schedules] / [habits] / [photos] / [milestones] 读取数据。
 *  - 真实数据为空时使用 [PetDemoPreview] 的宠物语义样例预览，并用 Demo 横幅标明「示例数据」。
 *
 * 生命周期：onResume 重读本地数据并刷 UI，保证从编辑/向导返回后立即刷新。
 */
abstract class PetPageFragment : Fragment() {

    /** 当前宠物档案快照；null = 未建档。reloadData() 后有效。 */
    protected var profile: PetProfile? = null

    /** 当前档案喂养记录原始数据；未建档或无记录时为空。 */
    protected var realRecords: List<PetRecord> = emptyList()
    /** 页面展示用喂养记录；无真实数据时替换为宠物语义样例。 */
    protected var records: List<PetRecord> = emptyList()

    /** 当前档案提醒原始数据；无真实数据时为空。 */
    protected var realSchedules: List<CareSchedule> = emptyList()
    /** 页面展示用提醒；无真实数据时替换为宠物语义样例。 */
    protected var schedules: List<CareSchedule> = emptyList()

    /** 当前档案习惯原始数据；无真实数据时为空。 */
    protected var realHabits: List<HabitCheck> = emptyList()
    /** 页面展示用习惯；无真实数据时替换为宠物语义样例。 */
    protected var habits: List<HabitCheck> = emptyList()

    /** 当前档案相册原始数据；无真实数据时为空。 */
    protected var realPhotos: List<PetPhoto> = emptyList()
    /** 页面展示用相册；无可渲染真实数据时替换为宠物语义样例。 */
    protected var photos: List<PetPhoto> = emptyList()

    /** 当前档案里程碑原始数据；无真实数据时为空。 */
    protected var realMilestones: List<PetMilestone> = emptyList()
    /** 页面展示用里程碑；无真实数据时替换为宠物语义样例。 */
    protected var milestones: List<PetMilestone> = emptyList()

    /** 子类提供本页的布局。 */
    @LayoutRes
    protected abstract fun layoutRes(): Int

    /** 子类在此绑定 UI（布局已 attach，findViewById 可用）；每次 onResume 都会重调。 */
    protected abstract fun renderContent(view: View)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching, because the fragment manager attaches the returned view; the
        // bar is injected before any binding so that bindPetBar can later find it by tag.
        val root = inflater.inflate(layoutRes(), container, false)
        // 插入顶部宠物信息条
        injectPetBar(root)
        // Data must load before renderContent because subclasses read profile and the display
        // lists; `view` is still null inside onCreateView, so reloadAndRender cannot be used here
        // and root is passed directly.
        reloadData()
        renderContent(root)
        bindPetBar(root)
        bindDemoBanner(root)
        return root
    }

    override fun onResume() {
        super.onResume()
        // onResume follows onCreateView on first display, so the first show loads and renders
        // twice; later resumes pick up whatever the wizard or edit screens wrote.
        reloadAndRender()
    }

    /** 重读本地数据并刷新当前页面：编辑/向导写入后可手动调用。 */
    fun reloadAndRender() {
        // Returns without effect before onCreateView or after the view is destroyed, so callers
        // may invoke it at any time.
        val root = view ?: return
        reloadData()
        renderContent(root)
        // 重读数据后刷新顶部宠物信息条
        bindPetBar(root)
        // 刷新示例数据横幅
        bindDemoBanner(root)
    }

    /** 顶部宠物信息条的布局；显示信息条的子类需 override。 */
    @LayoutRes
    protected open fun topBarLayoutRes(): Int = throw UnsupportedOperationException(
        "请 override topBarLayoutRes() 指定本包的顶部信息区形态"
    )

    /** 顶部宠物信息条的插入宿主 id，默认 `content_root`。 */
    @IdRes
    protected open fun topBarHostId(): Int = R.id.content_root

    /**
     * 把顶部宠物信息条注入内容宿主第一项。
     * 仅当 [shouldShowPetBar] 为 true 时注入；命中同一 TAG 防重复注入。
     */
    private fun injectPetBar(root: View) {
        // topBarLayoutRes is reached only after this check passes, so a subclass that returns true
        // here without overriding the layout throws from onCreateView.
        if (!shouldShowPetBar()) return
        val host = root.findViewById<ViewGroup>(topBarHostId()) ?: return
        // Keeps one bar per host; findViewWithTag searches the host's whole subtree, not only its
        // direct children.
        if (host.findViewWithTag<View>(TAG_TOP_BAR) != null) return
        // Inflated against host only for layout params, then added at index 0 so it sits above the
        // subclass content.
        val bar = layoutInflater.inflate(topBarLayoutRes(), host, false)
        bar.tag = TAG_TOP_BAR
        host.addView(bar, 0)
    }

    /**
     * 绑定顶部宠物信息条：头像、名称、副信息与切换按钮。子类可 override 切换形态。
     */
    protected open fun bindTopBar(bar: View, p: PetProfile?) {
        // Without the name view nothing is bound at all; the subtitle, avatar and switch views are
        // optional and each is null-checked.
        val nameView = bar.findViewById<TextView>(R.id.tv_pet_bar_name) ?: return
        val subView = bar.findViewById<TextView>(R.id.tv_pet_bar_sub)
        val avatarView = bar.findViewById<ImageView>(R.id.iv_pet_bar_avatar)
        val switchView = bar.findViewById<View?>(R.id.btn_pet_bar_switch)
        // p is the snapshot taken by the last reloadData, so the bar reflects the store only as of
        // that reload.
        if (p == null) {
            // 未建档 · 弱引导：宠物名占位 + 切换入口文案即「去创建」
            nameView.text = getString(R.string.pet_bar_create)
            subView?.text = getString(R.string.wizard_subtitle_1)
            avatarView?.let { PetImageLoader.loadLocal(it, R.drawable.ic_paw) }
        } else {
            nameView.text = p.name.ifBlank { getString(R.string.wizard_default_name) }
            subView?.text = topBarSubtitle(p)
            // 头像：有地址时圆形加载，否则用占位图
            avatarView?.let {
                if (p.avatar.isNotBlank()) PetImageLoader.loadCircle(it, p.avatar, R.drawable.ic_paw)
                else PetImageLoader.loadLocal(it, R.drawable.ic_paw)
            }
        }
        // Uses the same split as the name: the create label when there is no profile, the switch
        // label otherwise.
        val switchLabel = getString(if (p == null) R.string.pet_bar_create else R.string.pet_bar_switch)
        // btn_pet_bar_switch 可为 TextView，也可为其他 View（此时写入无障碍描述）
        if (switchView != null) {
            if (switchView is TextView) switchView.text = switchLabel else switchView.contentDescription = switchLabel
        }
        // 点信息条或切换按钮 → 切宠底部抽屉
        bar.setOnClickListener { openPetPicker() }
        switchView?.setOnClickListener { openPetPicker() }
    }

    /** 信息条副信息（默认 年龄·品种）。 */
    protected open fun topBarSubtitle(p: PetProfile): String {
        // getAgeText is called twice; with age text A and breed B the result is "A · B", only a
        // breed gives "B", and when both are blank the fallback string is used.
        val tags = buildList {
            if (p.getAgeText().isNotBlank()) add(p.getAgeText())
            if (p.breed.isNotBlank()) add(p.breed)
        }
        return tags.joinToString(" · ").ifBlank { getString(R.string.wizard_breed_empty) }
    }

    /** 重绑顶部信息条：宠物切换后名/副/头像随之刷新。 */
    protected fun bindPetBar(root: View) {
        // Same guard as injectPetBar; when the bar was never injected, for example because the
        // host is missing, nothing is bound.
        if (!shouldShowPetBar()) return
        val host = root.findViewById<ViewGroup?>(topBarHostId()) ?: return
        val bar = host.findViewWithTag<View?>(TAG_TOP_BAR) ?: return
        bindTopBar(bar, profile)
    }

    /** 切宠底部抽屉：列出宠物档案 + 创建入口。切宠后重读数据并刷新页面与信息条。 */
    protected fun openPetPicker() {
        // Read fresh on every open, so profiles created since the last reload appear in the list.
        val profiles = PetProfileStore.getProfiles()
        if (profiles.isEmpty()) {
            // 无档案时直接进入建档向导
            startActivity(Intent(requireContext(), PetProfileWizardActivity::class.java))
            return
        }
        val dialog = BottomSheetDialog(requireContext())
        // Inflated with a null parent because the dialog becomes its container through
        // setContentView.
        val sheet = layoutInflater.inflate(R.layout.sheet_pet_picker, null, false)
        val list = sheet.findViewById<LinearLayout>(R.id.ll_pet_picker_list)
        // 逐条渲染宠物行
        profiles.forEach { p ->
            val row = layoutInflater.inflate(R.layout.item_pet_picker_row, list, false)
            row.findViewById<TextView>(R.id.tv_picker_name).text =
                p.name.ifBlank { getString(R.string.wizard_default_name) }
            // Repeats the default subtitle rule inline, so a subclass override of topBarSubtitle
            // does not change the picker rows.
            row.findViewById<TextView>(R.id.tv_picker_sub).text = buildList {
                if (p.getAgeText().isNotBlank()) add(p.getAgeText())
                if (p.breed.isNotBlank()) add(p.breed)
            }.joinToString(" · ").ifBlank { getString(R.string.wizard_breed_empty) }
            row.findViewById<ImageView?>(R.id.iv_picker_avatar)?.let {
                if (p.avatar.isNotBlank()) PetImageLoader.loadCircle(it, p.avatar, R.drawable.ic_paw)
                else PetImageLoader.loadLocal(it, R.drawable.ic_paw)
            }
            // Each row's listener captures its own profile p, so the click switches to exactly
            // that pet.
            row.setOnClickListener {
                // 切换当前宠物
                PetProfileStore.setCurrent(p.id)
                dialog.dismiss()
                // 本包数据随宠变，立即重读重画（不必等下次 onResume）
                reloadData()
                // If the view was destroyed while the sheet was open, only the data is reloaded
                // and nothing is redrawn.
                view?.let {
                    renderContent(it)
                    bindPetBar(it)
                    bindDemoBanner(it)
                }
            }
            list.addView(row)
        }
        // The create entry is always present, even when pets exist; the new profile shows up
        // through onResume after the wizard.
        sheet.findViewById<TextView>(R.id.btn_pet_picker_create).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(requireContext(), PetProfileWizardActivity::class.java))
        }
        dialog.setContentView(sheet)
        dialog.show()
    }

    /**
     * 从本地存储重载档案快照与各模块数据。
     * real* 为真实数据，可能为空；[records]/[schedules]/[habits]/[photos]/[milestones] 是页面展示用数据，
     * 真实数据为空时替换为样例。
     */
    protected fun reloadData() {
        profile = PetProfileStore.getCurrentProfile()
        // A missing profile yields an empty id, and a blank id skips every store read, so all real
        // lists become empty and every display list falls back to samples.
        val babyId = profile?.id.orEmpty()
        realRecords = if (babyId.isBlank()) emptyList() else PetProfileStore.getRecords(babyId)
        // ifEmpty returns the real list itself when it has items, so records then is realRecords;
        // samples replace it only when it is empty.
        records = realRecords.ifEmpty { PetDemoPreview.records("yiyue") }
        realSchedules = if (babyId.isBlank()) emptyList() else PetProfileStore.getSchedules(babyId)
        schedules = realSchedules.ifEmpty { PetDemoPreview.schedules("yiyue") }
        realHabits = if (babyId.isBlank()) emptyList() else PetProfileStore.getHabits(babyId)
        habits = realHabits.ifEmpty { PetDemoPreview.habits("yiyue") }
        realPhotos = if (babyId.isBlank()) emptyList() else PetProfileStore.getPhotos(babyId)
        // Only photos with a non-blank url are shown. If every stored photo has a blank url, the
        // samples are shown even though realPhotos is not empty, and isShowingDemoData() counts
        // them as sample photos.
        photos = realPhotos
            .filter { it.url.isNotBlank() }
            .ifEmpty { PetDemoPreview.photos("yiyue") }
        // Milestones follow the same per-module rule, so one page can mix real records with sample
        // milestones.
        realMilestones = if (babyId.isBlank()) emptyList() else PetProfileStore.getMilestones(babyId)
        milestones = realMilestones.ifEmpty { PetDemoPreview.milestones("yiyue") }
    }

    /**
     * True only when all five real modules are empty, with photos counted by non-blank url to
     * match the photos filter. Cases, targets, courses and prep items are not considered, so a
     * single habit check hides the banner even if the other lists still show samples.
     */
    protected fun isShowingDemoData(): Boolean {
        return realRecords.isEmpty() && realSchedules.isEmpty() && realPhotos.none { it.url.isNotBlank() } && realMilestones.isEmpty() && realHabits.isEmpty()
    }

    /**
     * Unlike reloadData, these helpers read PetLocalStore for the given id on each call, are not
     * cached in fields, and fall back to samples per call without affecting isShowingDemoData.
     */
    protected fun displayCases(babyId: String): List<PetMedicalCase> {
        val real = PetLocalStore.getCases(babyId)
        return real.ifEmpty { PetDemoPreview.cases("yiyue", babyId) }
    }

    protected fun displayTargets(babyId: String): List<PetGrowthTarget> {
        val real = PetLocalStore.getTargets(babyId)
        return real.ifEmpty { PetDemoPreview.targets("yiyue", babyId) }
    }

    protected fun displayCourses(babyId: String): List<PetMedCourse> {
        val real = PetLocalStore.getCourses(babyId)
        return real.ifEmpty { PetDemoPreview.courses("yiyue", babyId) }
    }

    /**
     * The scene is passed to both the real lookup and the sample source, so the fallback matches
     * the requested scene.
     */
    protected fun displayPrepItems(babyId: String, scene: String): List<PetPrepItem> {
        val real = PetLocalStore.getPrepItems(babyId, scene)
        return real.ifEmpty { PetDemoPreview.prepItems("yiyue", babyId, scene) }
    }

    /**
     * 示例数据标注：真实模块数据全为空、页面正展示宠物语义样例时，在 content_root **最顶部**
     * 显示 demo 提示条，以单一横幅标注「示例数据」；至少一条真数据即收起。
     */
    protected fun bindDemoBanner(root: View) {
        // The banner always goes into content_root, not topBarHostId, so the index test below
        // finds the top bar only when the bar was injected inside content_root.
        val contentRoot = root.findViewById<ViewGroup>(R.id.content_root) ?: return
        val existing = contentRoot.findViewWithTag<View>(TAG_DEMO_BANNER)
        // An existing banner is hidden rather than removed, so it is reused when sample data
        // returns.
        if (!isShowingDemoData()) {
            existing?.visibility = View.GONE
            return
        }
        // A banner is created only when content_root is a LinearLayout; in any other ViewGroup
        // with no existing banner, the else branch finds null and nothing is shown.
        if (existing == null && contentRoot is LinearLayout) {
            val banner = TextView(requireContext()).apply {
                tag = TAG_DEMO_BANNER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_secondary_dark))
                setBackgroundResource(R.drawable.bg_demo_banner)
                gravity = Gravity.CENTER_VERTICAL
                // Horizontal padding and the minimum height are converted from dp at this moment,
                // so they follow the current display density.
                setPadding(dp(16), 0, dp(16), 0)
                minHeight = dp(36)
                text = getString(demoBannerRes())
            }
            // 若已注入顶部信息条（在 index 0），demo 提示条插其后（index 1）；否则作首项。
            val insertIndex = if (contentRoot.findViewWithTag<View?>(TAG_TOP_BAR) != null) 1 else 0
            contentRoot.addView(banner, insertIndex)
        } else {
            existing?.visibility = View.VISIBLE
            (existing as? TextView)?.text = getString(demoBannerRes())
        }
    }

    /**
     * applyDimension multiplies by density and toInt truncates; at density 2.0 dp(16) is 32 px,
     * and at 1.5 dp(1) becomes 1 px.
     */
    private fun dp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics
    ).toInt()

    /**
     * One string resource serves both the newly created banner and its text refresh when it is
     * shown again.
     */
    private fun demoBannerRes(): Int = R.string.yy_demo_banner_title

    /**
     * 折线图脚手架：把 [PetLocalAnalytics.metricSeries] 的 (dayStartMs, value) 序列
     * 中最近 [days] 天的点绑进页面里的 [PetLineChartView]。
     *
     * @param chartId 折线视图 id
     * @param metric 指标名
     */
    protected fun bindLineChart(chartId: Int, metric: String, days: Int = 30) {
        val chart = view?.findViewById<PetLineChartView>(chartId) ?: return
        // With the default 30 days the offset is -29, and only points whose first value is at or
        // after that cutoff are kept.
        val cutoff = PetLocalAnalytics.dayStartOffset(-(days - 1))
        // Reads the display list, so the chart plots sample records whenever there are no real
        // ones.
        val series = PetLocalAnalytics.metricSeries(records, metric)
            .filter { it.first >= cutoff }
        chart.setData(series.map { PetLineChartView.Point(it.first, it.second) })
    }

    /** 双线图脚手架：两个指标共用一根时间轴。 */
    protected fun bindDualLineChart(chartId: Int, primaryMetric: String, secondaryMetric: String, days: Int = 30) {
        val chart = view?.findViewById<PetLineChartView>(chartId) ?: return
        val cutoff = PetLocalAnalytics.dayStartOffset(-(days - 1))
        // The local function applies the same cutoff to both metrics so both lines share one time
        // window.
        fun series(metric: String) = PetLocalAnalytics.metricSeries(records, metric)
            .filter { it.first >= cutoff }
            .map { PetLineChartView.Point(it.first, it.second) }
        chart.setData(series(primaryMetric))
        chart.setSecondaryData(series(secondaryMetric))
    }

    /** 数字统计卡脚手架：大号数字 + 语义标签（+ 可选进度条）。 */
    protected fun bindStatCard(viewId: Int, value: String, label: String, progress: Float = 0f) {
        val card = view?.findViewById<PetStatCardView>(viewId) ?: return
        card.setContent(value, label)
        // Progress is clamped, so 1.4 becomes 1.0 and -0.2 becomes 0.
        card.setProgress(progress.coerceIn(0f, 1f))
    }

    /** 环形进度脚手架。progress ∈ 0..1。 */
    protected fun bindRing(viewId: Int, value: String, label: String, progress: Float = 0f) {
        val ring = view?.findViewById<PetRingProgressView>(viewId) ?: return
        // Same clamp as the stat card; progress is set before the center text.
        ring.setProgress(progress.coerceIn(0f, 1f))
        ring.setCenterText(value, label)
    }

    /** 倒计时环：按剩余时长与总时长显示进度。 */
    protected fun bindCountdownRing(viewId: Int, remainingMillis: Long, totalMillis: Long) {
        val ring = view?.findViewById<PetRingProgressView>(viewId) ?: return
        // Both durations are passed through unchanged, with no clamping here.
        ring.setCountdownMillis(remainingMillis, totalMillis)
    }

    /** 热力图脚手架（习惯打卡）。counts 为日 id → 打卡数；为空时用样例。 */
    protected fun bindHeatmap(viewId: Int, counts: Map<String, Int>) {
        val heatmap = view?.findViewById<PetHeatmapView>(viewId) ?: return
        // Empty counts are replaced by samples regardless of isShowingDemoData; maxCount is the
        // largest value, for example 5 for counts of 2 and 5, and is 0 only when data is empty.
        val data = counts.ifEmpty { PetDemoPreview.heatmapCounts("yiyue") }
        heatmap.setCounts(data, maxCount = data.values.maxOrNull() ?: 0)
    }

    /** 时间轴脚手架。nodeCount = 节点数（至少 1）。 */
    protected fun bindTimeline(viewId: Int, nodeCount: Int, hollow: Boolean = false) {
        val timeline = view?.findViewById<PetTimelineView>(viewId) ?: return
        // Zero or negative counts become a single node.
        timeline.setNodeCount(nodeCount.coerceAtLeast(1))
        timeline.setHollowNodes(hollow)
    }

    /** 可点选标签流脚手架。 */
    protected fun bindTags(viewId: Int, tags: List<String>, selected: Set<String> = emptySet(), onToggled: (() -> Unit)? = null) {
        val tagFlow = view?.findViewById<PetTagFlowView>(viewId) ?: return
        tagFlow.setTags(tags, selected)
        // A listener is always installed; with a null callback it does nothing.
        tagFlow.setOnTagToggled { onToggled?.invoke() }
    }

    /** 已选中的标签；视图不存在时为空。 */
    protected fun selectedTags(viewId: Int): List<String> {
        val tagFlow = view?.findViewById<PetTagFlowView>(viewId) ?: return emptyList()
        // Returns whatever PetTagFlowView reports, not the selected set given to bindTags.
        return tagFlow.selectedTags()
    }

    /** 分段控件脚手架。 */
    protected fun bindSegmented(viewId: Int, items: List<String>, selected: Int = 0) {
        val segmented = view?.findViewById<PetSegmentedView>(viewId) ?: return
        // The selected index is passed as is, without range checks.
        segmented.setItems(items, selected)
    }

    /** 微日历脚手架：标记给定日期。 */
    protected fun bindCalendar(viewId: Int, days: Set<String>) {
        val cal = view?.findViewById<PetCalendarView>(viewId) ?: return
        cal.setMarkedDays(days)
    }

    /** 步进器脚手架。 */
    protected fun bindStepper(
        viewId: Int,
        initial: Float,
        min: Float = 0f,
        max: Float = 100f,
        step: Float = 0.1f,
        unit: String = "",
        onChanged: ((Float) -> Unit)? = null
    ) {
        val stepper = view?.findViewById<PetStepper>(viewId) ?: return
        // Bounds, step and unit are applied before the value so that initial is set against the
        // new range; the listener is also attached before setValue.
        stepper.setMinValue(min)
        stepper.setMaxValue(max)
        stepper.setStep(step)
        stepper.setUnit(unit)
        stepper.setOnValueChanged(onChanged)
        stepper.setValue(initial)
    }

    /** 同步状态卡脚手架：刷新卡片。 */
    protected fun bindSync(viewId: Int) {
        view?.findViewById<PetSyncCardView>(viewId)?.refresh()
    }

    /** 切换区块可见性。 */
    protected fun setSectionVisible(viewId: Int, visible: Boolean) {
        // GONE frees the layout space instead of leaving a blank gap.
        view?.findViewById<View>(viewId)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** 给行填状态值并显示。 */
    protected fun setRowValue(viewId: Int, text: String) {
        val row = view?.findViewById<TextView>(viewId) ?: return
        row.text = text
        // Every call shows the row, so a row hidden in the layout appears once it gets a value.
        row.visibility = View.VISIBLE
    }

    /** 改行描述文案（空状态指引 / 已选目标 / 将触发的提醒等）。 */
    protected fun setRowDesc(viewId: Int, text: String) {
        // Only the text changes; visibility is left as it is.
        view?.findViewById<TextView>(viewId)?.text = text
    }

    /** 给行挂点击。 */
    protected fun wireRow(rowId: Int, onClick: () -> Unit) {
        view?.findViewById<View>(rowId)?.setOnClickListener { onClick() }
    }

    /** 给 item 行的次级动作（编辑/删除 ⋯）挂点击。 */
    protected fun wireRowAction(actionId: Int, onClick: () -> Unit) {
        view?.findViewById<View>(actionId)?.setOnClickListener { onClick() }
    }

    /** 给本包页面的悬浮/底部主操作按钮挂点击。 */
    protected fun wireFab(fabId: Int, onClick: () -> Unit) {
        // Uses PetFabButton's own action hook rather than setOnClickListener on the view.
        view?.findViewById<PetFabButton>(fabId)?.setOnActionClick(onClick)
        }

    /** 档案月龄（按 30 天一月估算），未建档或无生日返回 0。 */
    protected fun profileAgeMonths(): Int {
        val p = profile ?: return 0
        if (p.birthdayMs <= 0L) return 0
        // Integer division truncates; for example, 95 days since the birthday gives 95 / 30 = 3
        // months.
        return ((System.currentTimeMillis() - p.birthdayMs) / (30L * 24 * 3600 * 1000)).toInt()
    }

    /**
     * 设置本页的空状态。
     *
     * visible 为 true 且未在展示示例数据时显示 `empty_state`。
     * - [EmptyMode.FULL]：空状态显示时隐藏 `content_root`
     * - [EmptyMode.INLINE]（默认）：内容照常显示
     *
     * @param mode 隐藏策略，默认 INLINE
     */
    protected fun setEmptyState(
        visible: Boolean,
        artRes: Int,
        titleRes: Int,
        descRes: Int,
        actionRes: Int,
        mode: EmptyMode = EmptyMode.INLINE,
        onAction: (() -> Unit)? = null
    ) {
        val root = view ?: return
        // Without an empty_state view the call changes nothing, including the content visibility.
        val empty = root.findViewById<PetEmptyStateView?>(R.id.empty_state) ?: return
        val content = root.findViewById<View?>(R.id.content_root)
        // The empty view is bound and given its action on every call, even when it stays hidden.
        empty.bind(artRes, titleRes, descRes, actionRes)
        empty.setOnActionClick(onAction)
        val showEmpty = visible && !isShowingDemoData()   // 展示示例数据时不显示空状态，由横幅标注
        empty.visibility = if (showEmpty) View.VISIBLE else View.GONE
        // FULL shows the content exactly when the empty state is hidden; INLINE forces the content
        // visible, which also undoes an earlier FULL call.
        when (mode) {
            // 空状态显示时隐藏内容
            EmptyMode.FULL -> content?.visibility = if (showEmpty) View.GONE else View.VISIBLE
            // 内容恒显
            EmptyMode.INLINE -> content?.visibility = View.VISIBLE
        }
    }

    /**
     * Chooses whether setEmptyState hides content_root while the empty state is shown.
     */
    enum class EmptyMode { FULL, INLINE }

    /** 是否在页面顶部插入「当前宠物」信息条（默认不插）。 */
    protected open fun shouldShowPetBar(): Boolean = false

    /**
     * findViewWithTag matches by equals, so these strings identify the injected views across
     * repeated binds.
     */
    companion object {
        /** 顶部信息条 tag（防重复注入）。 */
        const val TAG_TOP_BAR = "pet_top_bar"
        /** 示例数据横幅 tag（防重复注入）。 */
        const val TAG_DEMO_BANNER = "demo_banner_injected"
    }
}
