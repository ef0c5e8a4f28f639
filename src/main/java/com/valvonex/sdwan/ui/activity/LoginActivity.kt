/*
 * Runs the sign-in screen: it asks the server which authentication step comes next, shows either
 * the user-name and password fields or the six-digit ID field, and sends the matching login
 * request. Server replies flow from requestAuthType, loginWithPassword or loginWithSecId into
 * handleAuthResponse, which stores the session and routes by the next auth code: "0" fetches the
 * network config, and "5" opens SmsCodeActivity. All shared state lives in SdwanSettings, whose
 * authType is read and rewritten at every step. The isRej flag lets a failed reply end the stored
 * session and retry only once.
 */
package com.valvonex.sdwan.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.request.LoginRequest
import com.valvonex.sdwan.request.NetConfigRequest
import com.valvonex.sdwan.request.UserQuitRequest
import com.valvonex.sdwan.request.ZtnaNetManager
import com.valvonex.sdwan.res.AuthResponse
import com.valvonex.sdwan.res.BaseResponse
import com.valvonex.sdwan.res.NetworkConfigResponse
import com.valvonex.sdwan.ui.ActionAlertDiaglog
import com.valvonex.sdwan.ui.LoadingDiaglog
import com.valvonex.sdwan.ui.SingleActionAlertDiaglog
import com.valvonex.sdwan.ui.view.InputView
import com.valvonex.sdwan.utils.DensityUtils
import com.sdwan.sslvpn.R

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * Starts the screen with no extras, because everything it needs is read from
         * SdwanSettings.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }

    /**
     * Set by quitSession once a stored session has been ended. While it is true, a failed auth
     * reply is shown to the user instead of triggering another quit and retry, so the loop stops
     * after one round. Each tap on the next button resets it.
     */
    private var isRej = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        ImmersionBar.with(this).statusBarView(findViewById(R.id.v_status)).statusBarDarkFont(false).init()
        // Keeps the login screen out of screenshots and recent-apps previews
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // Shows the fields for the stored authType before any server reply. Passing auto as false
        // means this only changes visibility and never starts a login.
        updateLoginFieldsVisibility(false)

        // Prefilled with the last user name that logged in successfully, which loginWithPassword
        // saves.
        val userNameInput = findViewById<InputView>(R.id.iv_user_name).setTitle("用户名").setMaxLength(64)
        userNameInput.setContent(SdwanSettings.username ?: "")

        findViewById<InputView>(R.id.iv_pwd)
            .setTitle("密码")
            .setTips("如忘记密码请联系本地网络管理员")
            .enablePasswordMode()
            .setMaxLength(32)

        // Accepts digits only, with a limit of 6, which matches the length-and-digits check made
        // when next is tapped.
        findViewById<InputView>(R.id.iv_qax_id)
            .setTitle(getString(R.string.sec_id_title))
            .setNumericInput()
            .setTips("6位数字")
            .setMaxLength(6)

        // Goes back to ConfigActivity and closes this screen. requestAuthType also clicks this
        // arrow from code when its request fails.
        findViewById<ImageView>(R.id.iv_pre).setOnClickListener {
            startActivity(Intent(this, ConfigActivity::class.java))
            finish()
        }

    setDebouncedClickListener(findViewById<ImageView>(R.id.iv_next)) {
            DebugUtils.log("fastclick", "iv_next click")
        isRej = false
        // With no stored auth type the tap does nothing. Codes "0" and "1" mean the next step is
        // not known yet, so the server is asked. "3" is a password login and "4" is an ID login.
        // Any other code matches no branch and is ignored.
        val authType = SdwanSettings.authType ?: return@setDebouncedClickListener
        when (authType) {
            "0", "1" -> {
                LoadingDiaglog.show()
                requestAuthType(true)
            }
            "3" -> {
                val username = findViewById<InputView>(R.id.iv_user_name).getInputText()
                if (TextUtils.isEmpty(username)) {
                    Toast.makeText(this, "请输入用户名", Toast.LENGTH_LONG).show()
                    return@setDebouncedClickListener
                }
                val password = findViewById<InputView>(R.id.iv_pwd).getInputText()
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show()
                    return@setDebouncedClickListener
                }
                LoadingDiaglog.show()
                loginWithPassword(username, password, false)
            }
            "4" -> {
                val secId = findViewById<InputView>(R.id.iv_qax_id).getInputText()
                if (TextUtils.isEmpty(secId)) {
                    Toast.makeText(this, "请输入${getString(R.string.sec_id_title)}", Toast.LENGTH_LONG).show()
                    return@setDebouncedClickListener
                }
                // Only an exact six-digit string is sent. For example, "123456" passes, while
                // "12345" fails on length and "12a456" fails on digits.
                if (secId!!.length == 6 && TextUtils.isDigitsOnly(secId)) {
                    LoadingDiaglog.show()
                    loginWithSecId(secId, false)
                } else {
                    Toast.makeText(this, "${getString(R.string.sec_id_title)}格式不正确", Toast.LENGTH_LONG).show()
                }
                return@setDebouncedClickListener
            }
        }
}
        // Only a stored code of "0" starts the automatic login when the screen opens; every other
        // code waits for the next button.
        if (SdwanSettings.authType == "0") {
            autoLogin()
        }
}

    /**
     * Passes auto as true, so saved credentials are used without asking the user.
     */
    private fun autoLogin() {
        LoadingDiaglog.show()
        requestAuthType(true)
    }

    // Ignores clicks that come within 800 ms of the last accepted one
    private fun setDebouncedClickListener(view: View, action: (View) -> Unit) {
        // lastTime is captured by this one listener, so each view is debounced on its own. Because
        // it starts at 0, the first click always passes. Example: clicks at 1000, 1500 and 1900 ms
        // run, are dropped and run again, since lastTime only moves on an accepted click (500 <
        // 800, then 900 > 800).
        var lastTime: Long = 0
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val now = System.currentTimeMillis()
                if (now - lastTime > 800) {
                    lastTime = now
                    action(view)
                } else {
                    DebugUtils.log("fastclick", "fast click, that is cancel")
                }
            }
        })
    }

    private fun requestAuthType(auto: Boolean) {
        // Marks the step as unknown before asking. While the reply is pending or after it fails, a
        // tap on next takes the "0"/"1" branch and asks again.
        SdwanSettings.authType = "1"
        ApiClient.getInstance().sendRequest(LoginRequest(), AuthResponse::class.java, { authRes ->
            DebugUtils.log("getAuthType", "authRes:$authRes")
            // Success needs both the success flag and a non-empty nextauth; the returned code then
            // replaces the stored authType.
            if (authRes.isSuccess && !TextUtils.isEmpty(authRes.nextauth)) {
                SdwanSettings.serviceType = authRes.service_type
                SdwanSettings.authType = authRes.nextauth!!
                when (SdwanSettings.authType) {
                    "3" -> {
                        // On an automatic run with saved credentials the fields are skipped and
                        // the loading dialog stays up until that login answers.
                        if (auto && !TextUtils.isEmpty(SdwanSettings.username) && !TextUtils.isEmpty(SdwanSettings.password)) {
                            loginWithPassword(SdwanSettings.username!!, SdwanSettings.password!!, auto)
                            return@sendRequest
                        }
                    }
                    "4" -> {
                        if (auto && !TextUtils.isEmpty(SdwanSettings.qaxId)) {
                            loginWithSecId(SdwanSettings.qaxId!!, auto)
                            return@sendRequest
                        }
                    }
                }
                // Nothing saved to log in with: the fields of this auth type are left to the user.
                LoadingDiaglog.dismissCurrent()
                updateLoginFieldsVisibility(false)
            } else {
                DebugUtils.log("getAuthType", "authRes:$authRes; sessionid:${if (TextUtils.isEmpty(SdwanSettings.sessionId)) "" else "***"}")
                // A stored session is ended once and the request tried again; a second failure ends here.
                if (!TextUtils.isEmpty(SdwanSettings.sessionId) && !isRej) {
                    quitSession { requestAuthType(auto) }
                } else {
                    LoadingDiaglog.dismissCurrent()
                    Toast.makeText(this, authRes.getErrorMsg(), Toast.LENGTH_LONG).show()
                }
            }
        }, { errMsg ->
            LoadingDiaglog.dismissCurrent()
            // After a transport failure the message is shown only for a manual run with no stored
            // session. In every other case the user is sent back to ConfigActivity through the
            // back arrow.
            if (TextUtils.isEmpty(SdwanSettings.sessionId) && !auto) {
                Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show()
            } else {
                findViewById<ImageView>(R.id.iv_pre).performClick()
            }
        })
    }

    /**
     * Reached only when handleAuthResponse receives "0". The config is saved to SdwanSettings
     * before routing. For service type one, ZtnaNetManager.sendReport is called and this screen
     * stays open; otherwise MainActivity opens and this screen finishes.
     */
    private fun fetchNetworkConfig() {
        ApiClient.getInstance().sendRequest(NetConfigRequest(), NetworkConfigResponse::class.java, { res ->
            LoadingDiaglog.dismissCurrent()
            if (res.isSuccess) {
                SdwanSettings.networkConfig = res
                if (SdwanSettings.isServiceTypeOne) {
                    ZtnaNetManager.sendReport(this)
                } else {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            } else {
                Toast.makeText(this, res.getErrorMsg("获取网络配置失败"), Toast.LENGTH_LONG).show()
            }
        }, { errMsg ->
            LoadingDiaglog.dismissCurrent()
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show()
        })
    }

    /**
     * The ID is saved only after a successful reply, so later automatic runs in requestAuthType
     * and updateLoginFieldsVisibility can reuse it. Quit-and-retry happens only on automatic runs
     * that have a stored session and isRej false.
     */
    private fun loginWithSecId(secId: String, auto: Boolean) {
        ApiClient.getInstance().sendRequest(LoginRequest(clientId = secId), AuthResponse::class.java, { authRes ->
            if (authRes.isSuccess && !TextUtils.isEmpty(authRes.nextauth)) {
                SdwanSettings.serviceType = authRes.service_type
                SdwanSettings.qaxId = secId
                handleAuthResponse(authRes, auto)
            } else if (!TextUtils.isEmpty(SdwanSettings.sessionId) && auto && !isRej) {
                quitSession { loginWithSecId(secId, auto) }
            } else {
                LoadingDiaglog.dismissCurrent()
                Toast.makeText(this, authRes.getErrorMsg("ID 认证失败"), Toast.LENGTH_LONG).show()
            }
        }, { errMsg ->
            LoadingDiaglog.dismissCurrent()
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show()
        })
    }

    /**
     * On success the credentials and the account flags are saved before routing. A manual failure
     * goes straight to a toast, with a default message when the server gives none.
     */
    private fun loginWithPassword(username: String, password: String, auto: Boolean) {
        ApiClient.getInstance().sendRequest(LoginRequest(username, password), AuthResponse::class.java, { authRes ->
            DebugUtils.log("loginPass", "authRes:$authRes")
            if (authRes.isSuccess && !TextUtils.isEmpty(authRes.nextauth)) {
                SdwanSettings.serviceType = authRes.service_type
                SdwanSettings.username = username
                SdwanSettings.password = password
                SdwanSettings.canChangePwd = authRes.canchangepwd
                SdwanSettings.telephone = authRes.telephone
                handleAuthResponse(authRes, auto)
            } else if (!TextUtils.isEmpty(SdwanSettings.sessionId) && auto && !isRej) {
                quitSession { loginWithPassword(username, password, auto) }
            } else {
                LoadingDiaglog.dismissCurrent()
                Toast.makeText(this, authRes.getErrorMsg("用户名或密码错误"), Toast.LENGTH_LONG).show()
            }
        }, { errMsg ->
            LoadingDiaglog.dismissCurrent()
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show()
        })
    }

    // Sends a UserQuitRequest; on success marks the session as rejected and runs the callback
    private fun quitSession(callback: () -> Unit) {
        // The lambda ignores the reply body, so the callback runs whenever this success handler is
        // invoked, whatever the reply says.
        ApiClient.getInstance().sendRequest(UserQuitRequest(), BaseResponse::class.java, { _ ->
            isRej = true
            callback()
        })
    }

    /**
     * A session id from the reply overwrites the stored one only when it is non-empty. An expired
     * password is checked before a first login. Either case returns early, so the next auth code
     * is not acted on, and the change-password screen opens only after the user confirms.
     */
    private fun handleAuthResponse(authRes: AuthResponse, auto: Boolean) {
        if (!TextUtils.isEmpty(authRes.sessionid)) {
            SdwanSettings.sessionId = authRes.sessionid
        }
        if (authRes.pwdexpire.equals("1")) {
            ActionAlertDiaglog.show(object : ActionAlertDiaglog.ActionListener {
                override fun onConfirm() {
                    startActivity(Intent(this@LoginActivity, ChangePwdActivity::class.java))
                }
                // Cancelling only closes the dialog, and the user stays on this screen.
                override fun onCancel() {}
            }, "警告", "密码过期，请修改密码", false)
            return
        }
        if (authRes.firstlogin.equals("1")) {
            SingleActionAlertDiaglog.show(object : SingleActionAlertDiaglog.SingleActionListener {
                override fun onConfirm() {
                    startActivity(Intent(this@LoginActivity, ChangePwdActivity::class.java))
                }
            }, "警告", "首次登录需要修改密码", false)
            return
        }
        // Both login callers already require a non-empty nextauth, so this branch covers only
        // other paths into this method.
        if (TextUtils.isEmpty(authRes.nextauth)) {
            LoadingDiaglog.dismissCurrent()
            Toast.makeText(this, "服务器异常", Toast.LENGTH_LONG).show()
            return
        }
        SdwanSettings.authType = authRes.nextauth!!
        // Codes "3" and "4" mean a further factor is needed. A manual run hides the loading dialog
        // and asks the user to continue. An automatic run passes auto on, so
        // updateLoginFieldsVisibility logs in again at once with saved data. Example: a password
        // login that returns "4" on an automatic run with a saved qaxId switches the fields to the
        // ID form and calls loginWithSecId.
        when (SdwanSettings.authType) {
            "0" -> fetchNetworkConfig()
            "3", "4" -> {
                if (!auto) {
                    LoadingDiaglog.dismissCurrent()
                    Toast.makeText(this, "出于安全考虑，请继续完成认证", Toast.LENGTH_LONG).show()
                }
                updateLoginFieldsVisibility(auto)
            }
            "5" -> {
                LoadingDiaglog.dismissCurrent()
                startActivity(Intent(this, SmsCodeActivity::class.java))
                finish()
            }
            else -> {
                LoadingDiaglog.dismissCurrent()
                Toast.makeText(this, "服务器异常", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The user-name and password fields serve as the default layout for codes "0", "1" and "5" as
     * well as "3". Any code that is not listed leaves the visibility unchanged.
     */
    private fun updateLoginFieldsVisibility(auto: Boolean) {
        when (SdwanSettings.authType) {
            "3", "0", "1", "5" -> {
                findViewById<TextView>(R.id.tv_user_pass).visibility = View.VISIBLE
                findViewById<InputView>(R.id.iv_user_name).visibility = View.VISIBLE
                findViewById<InputView>(R.id.iv_pwd).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_qax_id_text).visibility = View.GONE
                findViewById<InputView>(R.id.iv_qax_id).visibility = View.GONE
                // For any of these codes, an automatic run with a saved user name and password
                // sends a password login straight away.
                if (auto && !TextUtils.isEmpty(SdwanSettings.username) && !TextUtils.isEmpty(SdwanSettings.password)) {
                    loginWithPassword(SdwanSettings.username!!, SdwanSettings.password!!, auto)
                }
            }
            "4" -> {
                findViewById<TextView>(R.id.tv_user_pass).visibility = View.GONE
                findViewById<InputView>(R.id.iv_user_name).visibility = View.GONE
                findViewById<InputView>(R.id.iv_pwd).visibility = View.GONE
                // The ID label gets an 18 dp top margin, converted to pixels, but only when its
                // layout params are ConstraintLayout params. Otherwise only its visibility
                // changes.
                findViewById<TextView>(R.id.tv_qax_id_text).let { tv ->
                    val lp = tv.layoutParams as? ConstraintLayout.LayoutParams
                    if (lp != null) {
                        lp.topMargin = DensityUtils.dpToPx(18)
                    }
                    tv.visibility = View.VISIBLE
                }
                findViewById<InputView>(R.id.iv_qax_id).visibility = View.VISIBLE
                val securId = SdwanSettings.qaxId
                if (auto && !TextUtils.isEmpty(securId)) {
                    loginWithSecId(securId!!, auto)
                }
            }
        }
    }
}
