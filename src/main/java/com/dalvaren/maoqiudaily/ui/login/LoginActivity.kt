package com.dalvaren.maoqiudaily.ui.login

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.net.api.ApiConfig
import com.dalvaren.maoqiudaily.net.api.AuthApiService
import com.dalvaren.maoqiudaily.net.api.LoginData
import com.dalvaren.maoqiudaily.net.api.LoginReq
import com.dalvaren.maoqiudaily.net.api.SendCodeData
import com.dalvaren.maoqiudaily.net.api.SendCodeReq
import com.dalvaren.maoqiudaily.net.api.UserInfo
import com.dalvaren.maoqiudaily.net.base.BusinessRepository
import com.dalvaren.maoqiudaily.net.base.BusinessResult
import com.dalvaren.maoqiudaily.net.http.NetworkManager
import com.dalvaren.maoqiudaily.util.SystemBars
import com.dalvaren.maoqiudaily.util.UserPrefs
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch

/**
 * 手机号验证码登录：发码（60 秒倒计时后可重发）→ 登录 → 拉取用户信息 → 存入 UserPrefs → 关闭。
 * 手机号、验证码为空或未勾选隐私协议时不发请求；请求失败时提示服务器返回的消息。
 */
class LoginActivity : AppCompatActivity() {

    private val repository = AuthRepository()
    private var countDown: CountDownTimer? = null

    private lateinit var tilPhone: TextInputLayout
    private lateinit var tilCode: TextInputLayout
    private lateinit var etPhone: TextInputEditText
    private lateinit var etCode: TextInputEditText
    private lateinit var btnSendCode: TextView
    private lateinit var btnLogin: TextView
    private lateinit var cbPrivacy: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_login)
        SystemBars.applySystemBarInsets(findViewById<View>(android.R.id.content), true, true, true)
        setTitle(R.string.login_title)

        tilPhone = findViewById(R.id.til_phone)
        tilCode = findViewById(R.id.til_code)
        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        btnSendCode = findViewById(R.id.btn_send_code)
        btnLogin = findViewById(R.id.btn_login)
        cbPrivacy = findViewById(R.id.cb_privacy)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        btnSendCode.setOnClickListener { sendCode() }
        btnLogin.setOnClickListener { login() }
    }

    override fun onDestroy() {
        countDown?.cancel()
        super.onDestroy()
    }

    private fun sendCode() {
        val phone = etPhone.text?.toString()?.trim().orEmpty()
        tilPhone.error = if (phone.isEmpty()) getString(R.string.login_phone_hint) else null
        if (phone.isEmpty()) return
        // Disabled until the server answers; on success the countdown keeps it disabled.
        btnSendCode.isEnabled = false
        lifecycleScope.launch {
            when (val result = repository.sendCode(SendCodeReq(phone, packageName))) {
                is BusinessResult.Success -> {
                    Toast.makeText(this@LoginActivity, R.string.login_code_sent, Toast.LENGTH_SHORT).show()
                    startCountDown()
                }
                is BusinessResult.Failure -> {
                    btnSendCode.isEnabled = true
                    Toast.makeText(this@LoginActivity, result.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** 发码后按钮显示剩余秒数，倒计时结束恢复可点。 */
    private fun startCountDown() {
        countDown?.cancel()
        countDown = object : CountDownTimer(RESEND_SECONDS * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up, so the first tick shows 60 rather than 59.
                btnSendCode.text = getString(R.string.login_countdown, ((millisUntilFinished + 999) / 1000).toInt())
            }

            override fun onFinish() {
                btnSendCode.setText(R.string.login_send_code)
                btnSendCode.isEnabled = true
            }
        }.start()
    }

    private fun login() {
        val phone = etPhone.text?.toString()?.trim().orEmpty()
        val code = etCode.text?.toString()?.trim().orEmpty()
        tilPhone.error = if (phone.isEmpty()) getString(R.string.login_phone_hint) else null
        tilCode.error = if (code.isEmpty()) getString(R.string.login_code_hint) else null
        if (phone.isEmpty() || code.isEmpty()) return
        if (!cbPrivacy.isChecked) {
            Toast.makeText(this, R.string.login_privacy_required, Toast.LENGTH_SHORT).show()
            return
        }
        btnLogin.isEnabled = false
        lifecycleScope.launch {
            val result = repository.login(LoginReq(phone, code, packageName))
            val data = (result as? BusinessResult.Success)?.data
            val token = data?.accessToken
            if (data == null || token.isNullOrEmpty()) {
                btnLogin.isEnabled = true
                val message = (result as? BusinessResult.Failure)?.message ?: "响应数据为空"
                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The token is stored first, so the header interceptor sends it with me().
            UserPrefs.saveLogin(token, data.tokenType, data.user)
            // me() gives the full profile; if it fails, the user from the login answer stays.
            val me = repository.me()
            if (me is BusinessResult.Success) UserPrefs.saveLogin(token, data.tokenType, me.data)
            Toast.makeText(this@LoginActivity, R.string.login_success_toast, Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK)
            finish()
        }
    }

    companion object {
        private const val RESEND_SECONDS = 60
    }
}

/** 登录接口（主库 auth/…/v2），成功码按 [ApiConfig.isSuccessV2]。 */
private class AuthRepository : BusinessRepository() {

    private val api: AuthApiService by lazy { NetworkManager.createService(AuthApiService::class.java) }

    suspend fun sendCode(req: SendCodeReq): BusinessResult<SendCodeData> =
        safeBusinessCall({ ApiConfig.isSuccessV2(it.code) }) { api.sendCode(req) }

    suspend fun login(req: LoginReq): BusinessResult<LoginData> =
        safeBusinessCall({ ApiConfig.isSuccessV2(it.code) }) { api.login(req) }

    suspend fun me(): BusinessResult<UserInfo> =
        safeBusinessCall({ ApiConfig.isSuccessV2(it.code) }) { api.me() }
}
