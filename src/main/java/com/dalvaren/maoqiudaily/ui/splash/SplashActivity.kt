/*
 * Keeps the user on the launch screen until privacy consent is given and onboarding is done, then
 * opens MainActivity. onCreate shows the privacy dialog unless consent is already stored. Once
 * consent exists, startCountdown either launches onboarding through a result launcher or starts a
 * three-second countdown. Both the countdown's finish and the skip button call tryNavigateToMain,
 * whose flags let it open MainActivity at most once and only after consent. Declining consent
 * calls finishAffinity.
 */
package com.dalvaren.maoqiudaily.ui.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.ui.onboarding.OnboardingActivity
import com.dalvaren.maoqiudaily.ui.onboarding.OnboardingPrefs
import com.dalvaren.maoqiudaily.ui.privacy.PrivacyGuideDialog
import com.dalvaren.maoqiudaily.util.PrivacyPrefs
import com.dalvaren.maoqiudaily.util.SystemBars

/**
 * 启动页 Activity（入门页倒计时 + 隐私弹窗门禁）
 *
 * 逻辑：
 * 1. 未同意隐私政策时显示隐私弹窗：
 *    - 用户同意 → 记录已同意，然后继续
 *    - 用户拒绝 → 直接退出应用
 * 2. 检查入门页是否已完成（OnboardingPrefs）：
 *    - 是 → 启动 3 秒倒计时
 *    - 否 → 启动入门页，入门页成功返回后再启动 3 秒倒计时
 * 3. 倒计时结束或点击"跳过"后跳转主页
 */
class SplashActivity : AppCompatActivity() {

    /**
     * The timer's callbacks write to this view, so the countdown must not start before onCreate
     * assigns it.
     */
    private lateinit var tvSkip: TextView
    private var hasAgreed = false       // 是否已同意隐私政策
    private var hasNavigated = false    // 防止重复跳转
    /**
     * This is registered in onCreate, because the activity result API requires registration before
     * the activity starts.
     */
    private var onboardingLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * 倒计时（3秒，每次1秒）
     * 倒计时结束后自动跳转主页
     */
    private val countDownTimer = object : CountDownTimer(3000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            // millisUntilFinished counts down from about 3000, so 2999 gives 2+1=3, 1999 gives 2
            // and 999 gives 1, and the label never shows 0 while time remains.
            val secondsLeft = (millisUntilFinished / 1000 + 1).toInt()
            tvSkip.text = getString(R.string.splash_skip_with_seconds, secondsLeft)
            tvSkip.visibility = View.VISIBLE
        }

        override fun onFinish() {
            tvSkip.text = getString(R.string.splash_skip)
            tvSkip.visibility = View.VISIBLE
            tryNavigateToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_splash)

        tvSkip = findViewById(R.id.tv_skip)

        SystemBars.applySystemBarInsets(tvSkip, true, applyHorizontal = true)

        // 跳过按钮点击 → 取消倒计时 → 尝试跳转主页
        tvSkip.setOnClickListener {
            // Cancelling first stops a later onFinish from calling navigation again, and
            // hasNavigated also guards against that.
            countDownTimer.cancel()
            tryNavigateToMain()
        }

        // 初始隐藏跳过按钮
        tvSkip.visibility = View.GONE

        // 注册入门页启动器（入门完成后回到 Splash，启动倒计时跳主页）
        onboardingLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // 入门已完成，启动 3 秒倒计时后自动跳主页
                countDownTimer.start()
            }
        }

        // 检查隐私政策是否已同意
        if (PrivacyPrefs.isAgreed()) {
            // This flag must be set before startCountdown so that a finished countdown or a skip
            // tap is allowed to navigate.
            hasAgreed = true
            // 已同意，直接启动倒计时
            startCountdown()
        } else {
            // 未同意，显示隐私弹窗
            showPrivacyDialog()
        }
    }

    /**
     * 隐私同意后启动倒计时
     * 先检查入门页状态，如果未完成，直接启动入门页 Activity
     */
    private fun startCountdown() {
        // If onboarding returns anything other than RESULT_OK, no countdown starts and the skip
        // button stays hidden, so the launch screen stays up.
        if (!OnboardingPrefs.isCompleted()) {
            // 入门页尚未完成，启动入门页
            onboardingLauncher?.launch(Intent(this, OnboardingActivity::class.java))
        } else {
            // 入门页已完成，正常启动倒计时跳主页
            countDownTimer.start()
        }
    }

    /**
     * 显示隐私弹窗
     */
    private fun showPrivacyDialog() {
        PrivacyGuideDialog.show(
            this,
            {
                // 记录已同意
                PrivacyPrefs.markAgreed()
                // This is set before startCountdown for the same reason as on the already-agreed
                // path.
                hasAgreed = true
                // 同意后启动倒计时（会检查入门页状态）
                startCountdown()
            },
            {
                // 不同意 → 退出应用
                finishAffinity()
            }
        )
    }

    /**
     * 跳转主页（只跳转一次，且需已同意隐私政策）
     */
    private fun tryNavigateToMain() {
        // The skip tap and onFinish can both reach this point, and the flag makes the second call
        // do nothing.
        if (hasNavigated) return
        if (!hasAgreed) return

        hasNavigated = true

        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the launch screen, so going back from MainActivity does not return to
        // it.
        finish()
    }

    override fun onDestroy() {
        // Cancelling stops pending ticks from touching views, and stops onFinish from starting
        // MainActivity after the activity is destroyed.
        countDownTimer.cancel()
        super.onDestroy()
    }
}
