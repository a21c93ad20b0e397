/*
 * Builds the profile screen and keeps it in step with the stores: account text from UserPrefs, pet
 * name and record summary from PetMemoStore, habit counts from PetProfileStore, the sync card, and
 * four family-role cards from PetSpineStore. onViewCreated looks up the views and sets every
 * listener once. refresh re-reads the stores and repaints; it runs on each onResume and after each
 * change made here (name save, logout, starter clear). Role cards are repainted on their own when
 * one is tapped. The lateinit view fields are set in onViewCreated, so refresh depends on that
 * having run first, which the fragment lifecycle gives for onResume.
 */
package com.dalvaren.maoqiudaily.ui.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.FamilyMemberProfile
import com.dalvaren.maoqiudaily.data.FamilyRole
import com.dalvaren.maoqiudaily.ui.common.PetSheets
import com.dalvaren.maoqiudaily.ui.feedback.FeedbackDialog
import com.dalvaren.maoqiudaily.ui.login.LoginActivity
import com.dalvaren.maoqiudaily.ui.spine.GlobalSearchActivity
import com.dalvaren.maoqiudaily.ui.webview.WebViewActivity
import com.dalvaren.maoqiudaily.ui.widget.PetSyncCardView
import com.dalvaren.maoqiudaily.util.PetMemoStore
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.PetSpineStore
import com.dalvaren.maoqiudaily.util.PetStarterSeed
import com.dalvaren.maoqiudaily.util.PetSyncManager
import com.dalvaren.maoqiudaily.util.UserPrefs
import kotlinx.coroutines.launch

/**
 * 个人页：账号、同步卡片、宠物信息、角色卡与关于信息
 */
class ProfileFragment : Fragment() {

    /**
     * These views are assigned in onViewCreated and read by refresh; touching them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var accountTitle: TextView
    private lateinit var accountSubtitle: TextView
    private lateinit var accountAction: TextView
    private lateinit var petNameInput: EditText
    private lateinit var petSummary: TextView
    private lateinit var syncCard: PetSyncCardView
    /**
     * featureStat shows the total habit count and featureStat2 the number of distinct habit names,
     * both filled in refresh.
     */
    private lateinit var featureStat: TextView
    private lateinit var featureStat2: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        accountTitle = view.findViewById(R.id.tv_account_title)
        accountSubtitle = view.findViewById(R.id.tv_account_subtitle)
        accountAction = view.findViewById(R.id.btn_account_action)
        petNameInput = view.findViewById(R.id.et_pet_name)
        petSummary = view.findViewById(R.id.tv_pet_summary)

        // Login state is read at tap time, so the button does the right thing even if state
        // changed after the label was set.
        accountAction.setOnClickListener {
            if (UserPrefs.isLoggedIn) {
                confirmLogout()
            } else {
                openLogin()
            }
        }

        syncCard = view.findViewById(R.id.sync_card)
        featureStat = view.findViewById(R.id.tv_feature_stat)
        featureStat2 = view.findViewById(R.id.tv_feature_stat2)

        // 同步卡片
        syncCard.setOnSyncClick {
            // The busy state is shown before launching so the card reflects the pending sync while
            // PetSyncManager.sync suspends.
            syncCard.setSyncing()
            // The coroutine belongs to the view's lifecycle and is cancelled when the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                val result = PetSyncManager.sync()
                // Stops here if the fragment was detached meanwhile, because requireContext below
                // would throw.
                if (!isAdded) return@launch

                // Every result resets the card; only Degraded and Failed also show the same toast.
                syncCard.setIdle()
                syncCard.refresh()

                // 降级或失败时提示
                if (result is PetSyncManager.SyncResult.Degraded ||
                    result is PetSyncManager.SyncResult.Failed
                ) {
                    Toast.makeText(requireContext(), R.string.sync_degraded, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 角色卡
        PetSpineStore.ensureDefaultMember()
        // Cards are painted here so they appear before the first onResume; refresh paints them
        // again.
        bindRoleCards(view)

        // Global search entry → full-screen Activity
        view.findViewById<View>(R.id.ll_search_entry)?.setOnClickListener {
            startActivity(Intent(requireContext(), GlobalSearchActivity::class.java))
        }

        // 画像摄入
        view.findViewById<View>(R.id.ll_intake_entry)?.setOnClickListener {
            PetProfileIntakeDialog.showAlways(parentFragmentManager)
        }

        view.findViewById<View>(R.id.btn_save_pet_name).setOnClickListener {
            savePetName()
        }

        // 用户协议 + 隐私政策 → WebViewActivity
        view.findViewById<View>(R.id.ll_user_agreement_row).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                USER_AGREEMENT_URL,
                getString(R.string.user_agreement_title)
            )
        }
        view.findViewById<View>(R.id.ll_privacy_row).setOnClickListener {
            WebViewActivity.start(
                requireContext(),
                PRIVACY_POLICY_URL,
                getString(R.string.privacy_policy_title)
            )
        }

        // 清除 starter 数据
        view.findViewById<View>(R.id.ll_starter_clear_row)?.setOnClickListener {
            confirmClearStarter()
        }

        view.findViewById<View>(R.id.ll_feedback_row).setOnClickListener {
            FeedbackDialog.show(parentFragmentManager)
        }

        // The about line is formatted from the string resource with two arguments.
        view.findViewById<TextView>(R.id.tv_profile_about).text =
            getString(R.string.profile_about_line, "示例软件工作室", "毛球日常记")

        // 开发者信息
        view.findViewById<TextView>(R.id.tv_about_company).text =
            "示例软件工作室"
        view.findViewById<TextView>(R.id.tv_about_icp).text =
            "京ICP备2026068897号-3A"
        view.findViewById<TextView>(R.id.tv_about_email).text =
            "contact@developer.example"
        view.findViewById<View>(R.id.ll_about_email_row).setOnClickListener {
            sendContactEmail()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up changes made in other screens, such as the login
        // activity.
        refresh()
    }

    fun refresh() {
        val loggedIn = UserPrefs.isLoggedIn
        accountTitle.text = if (loggedIn) {
            // A null or blank nickname falls back to the generic user-info title.
            UserPrefs.nickname.orEmpty().ifBlank { getString(R.string.profile_user_info) }
        } else {
            getString(R.string.profile_account_title)
        }
        accountSubtitle.text = if (loggedIn) {
            UserPrefs.maskPhone(UserPrefs.userPhone)
        } else {
            getString(R.string.profile_not_logged_in)
        }
        accountAction.text = if (loggedIn) {
            getString(R.string.profile_logout)
        } else {
            getString(R.string.profile_login_now)
        }

        // setText overwrites anything typed but not saved in the name field on every refresh.
        petNameInput.setText(PetMemoStore.getPetName())
        val count = PetMemoStore.getRecords().size
        petSummary.text = getString(
            R.string.profile_pet_summary,
            count,
            PetMemoStore.getContinuousDays(),
        )

        // 刷新同步卡片
        syncCard.refresh()

        // 习惯统计：总数与不同习惯数
        val profile = PetProfileStore.getCurrentProfile()
        // With no current profile an empty id is passed to getHabits.
        val petId = profile?.id ?: ""
        val habits = PetProfileStore.getHabits(petId)
        featureStat.text = habits.size.toString()
        // Example: habits walk, walk, bath give featureStat 3 and featureStat2 2.
        featureStat2.text = habits.map { it.habit }.distinct().size.toString()

        view?.let { bindRoleCards(it) }
    }

    private fun bindRoleCards(view: View) {
        // Called again here so every repaint, including those after a card tap, runs it before the
        // active role is read.
        PetSpineStore.ensureDefaultMember()
        val active = PetSpineStore.activeRole()
        view.findViewById<TextView>(R.id.tv_role_active)?.let {
            // The when is an expression with no else, so it must name every FamilyRole; a new role
            // breaks compilation here and in selectRole.
            val roleName = when (active) {
                FamilyRole.ADMIN -> getString(R.string.yy_role_admin)
                FamilyRole.MEMBER -> getString(R.string.yy_role_member)
                FamilyRole.WALKER -> getString(R.string.yy_role_walker)
                FamilyRole.BOARDER -> getString(R.string.yy_role_boarder)
            }
            it.text = getString(R.string.yy_role_active_fmt, roleName)
        }
        paintRoleCard(view, active, R.id.card_role_admin, FamilyRole.ADMIN)
        paintRoleCard(view, active, R.id.card_role_member, FamilyRole.MEMBER)
        paintRoleCard(view, active, R.id.card_role_walker, FamilyRole.WALKER)
        paintRoleCard(view, active, R.id.card_role_boarder, FamilyRole.BOARDER)
    }

    /**
     * Cards missing from the layout are skipped; the click listener is replaced on every repaint.
     */
    private fun paintRoleCard(view: View, active: FamilyRole, cardId: Int, role: FamilyRole) {
        view.findViewById<View>(cardId)?.let { card ->
            card.setBackgroundResource(
                if (active == role) R.drawable.bg_role_card_selected else R.drawable.bg_role_card
            )
            card.setOnClickListener {
                selectRole(role)
                // Repaints all four cards so the newly active role gets the selected background.
                bindRoleCards(view)
            }
        }
    }

    private fun selectRole(role: FamilyRole) {
        val label = when (role) {
            FamilyRole.ADMIN -> getString(R.string.yy_role_admin)
            FamilyRole.MEMBER -> getString(R.string.yy_role_member)
            FamilyRole.WALKER -> getString(R.string.yy_role_walker)
            FamilyRole.BOARDER -> getString(R.string.yy_role_boarder)
        }
        // The id comes from the enum name, for example WALKER gives "member_walker".
        val memberId = "member_${role.name.lowercase()}"
        val members = PetSpineStore.readMembers().toMutableList()
        // 每个角色只保留一个成员，替换同角色或同 id 的旧记录
        members.removeAll { it.role == role.name || it.id == memberId }
        members.add(FamilyMemberProfile(memberId, label, role.name))
        PetSpineStore.saveMembers(members)
        // The active member is set after saving so it points at an entry that is now stored.
        PetSpineStore.setActiveMember(memberId)
    }

    private fun savePetName() {
        val name = petNameInput.text?.toString().orEmpty()
        // The store's Boolean decides; false shows the empty-name message and skips refresh.
        if (!PetMemoStore.savePetName(name)) {
            Toast.makeText(requireContext(), R.string.profile_pet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(requireContext(), R.string.profile_pet_name_saved, Toast.LENGTH_SHORT).show()
        refresh()
    }

    /** 发送联系邮件 */
    private fun sendContactEmail() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:contact@developer.example")
        }
        // Without a check that some app handles mailto, startActivity would throw
        // ActivityNotFoundException; the toast is shown instead.
        if (intent.resolveActivity(requireContext().packageManager) != null) {
            startActivity(intent)
        } else {
            Toast.makeText(requireContext(), R.string.about_email_unavailable, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openLogin() {
        startActivity(Intent(requireContext(), LoginActivity::class.java))
    }

    private fun confirmClearStarter() {
        val profile = PetProfileStore.getCurrentProfile()
        val petId = profile?.id ?: ""
        // With no current pet, the done message is shown with no dialog and nothing is cleared.
        if (petId.isBlank()) {
            Toast.makeText(requireContext(), R.string.yy_starter_clear_done, Toast.LENGTH_SHORT).show()
            return
        }
        PetSheets.confirm(
            requireContext(),
            getString(R.string.yy_starter_clear_title),
            getString(R.string.yy_starter_clear_message),
            getString(R.string.common_confirm)
        ) {
            // Clears the starter data for the pet id read before the dialog opened, then refreshes
            // the counts.
            PetStarterSeed.clearStarter(petId)
            Toast.makeText(requireContext(), R.string.yy_starter_clear_done, Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    private fun confirmLogout() {
        PetSheets.confirm(
            requireContext(),
            getString(R.string.profile_logout_confirm_title),
            getString(R.string.profile_logout_confirm_message),
            getString(R.string.common_confirm)
        ) {
            // After clearing, refresh switches the account section to its logged-out texts and
            // button.
            UserPrefs.clear()
            Toast.makeText(requireContext(), R.string.profile_logout_done, Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    companion object {
        /**
         * Both pages are opened in WebViewActivity with their own title strings.
         */
        private const val USER_AGREEMENT_URL = "https://app.developer.example/agreement/lGZzrUS-up8/user"
        private const val PRIVACY_POLICY_URL = "https://app.developer.example/agreement/lGZzrUS-up8/privacy"
    }
}
