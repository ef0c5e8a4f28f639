/*
 * Lets the user edit the gateway host and port, checks the entry, and then moves the app to the
 * new gateway in two network steps. The OK handler validates the fields and passes them to
 * applyGatewayChange, which writes the new values into SdwanSettings before any request is sent.
 * When logout succeeds, authenticateGateway sends the login request. Both steps carry the old host
 * and port so that each failure path can restore them, and only a successful login closes all
 * screens and reopens the login screen.
 */
package com.valvonex.sdwan.ui.activity

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.App
import com.valvonex.sdwan.MyVPNService
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.request.LoginRequest
import com.valvonex.sdwan.request.UserQuitRequest
import com.valvonex.sdwan.res.AuthResponse
import com.valvonex.sdwan.res.BaseResponse
import com.valvonex.sdwan.ui.LoadingDiaglog
import com.valvonex.sdwan.ui.view.InputView
import com.sdwan.sslvpn.R

class SettingNetworkActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_network)
        ImmersionBar.with(this).statusBarView(findViewById(R.id.v_status)).statusBarDarkFont(false).init()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        // Both fields start with the stored values, or empty when none is stored, so saving
        // without an edit reaches the no-change check below.
        findViewById<InputView>(R.id.iv_host)
            .setTitle("网关地址或域名")
            .setAlphanumericInput()
            .setMaxLength(64)
            .setContent(SdwanSettings.host ?: "")
        findViewById<InputView>(R.id.iv_post)
            .setTitle("端口号")
            .setNumericInput()
            .setMaxLength(5)
            .setContent(SdwanSettings.post ?: "")
        findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            val hostView = findViewById<InputView>(R.id.iv_host)
            val host = hostView.getInputText()
            if (TextUtils.isEmpty(host)) {
                Toast.makeText(this, "请填写网关地址或域名", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val postView = findViewById<InputView>(R.id.iv_post)
            val post = postView.getInputText()
            if (TextUtils.isEmpty(post)) {
                Toast.makeText(this, "请填写端口号", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // toIntOrNull turns non-numeric text into null, so "abc" and an out-of-range "80" fail
            // the same check, while "8443" passes.
            val port = post.toIntOrNull()
            if (port == null || port < 1025 || port > 65535) {
                Toast.makeText(this, "请填写正确端口号，范围为1025-65535", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The comparison is on the raw text, so "08443" against a stored "8443" counts as a
            // change.
            if (SdwanSettings.host == host && SdwanSettings.post == post) {
                Toast.makeText(this, "网关信息无变化", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The dialog stays up across both requests, and every path that ends the flow in the
            // two methods dismisses it.
            LoadingDiaglog.show()
            applyGatewayChange(host, post)
        }
    }

    // Logs out of the current session, then authenticates against the new gateway;
    // the previous host and port are restored if either step fails.
    private fun applyGatewayChange(newHost: String?, newPort: String?) {
        val oldHost = SdwanSettings.host
        val oldPost = SdwanSettings.post
        SdwanSettings.host = newHost
        SdwanSettings.post = newPort
        // Only the successful login branch clears this flag, so every failure path leaves it set.
        SdwanSettings.isChangeConfining = true
        ApiClient.getInstance().sendRequest(
            UserQuitRequest(),
            BaseResponse::class.java,
            { logoutResponse ->
                if (logoutResponse.isSuccess) {
                    // After logout succeeds, the stored credentials are dropped and authType is
                    // reset to "1" before the VPN is stopped and the login against the new gateway
                    // begins.
                    SdwanSettings.username = null
                    SdwanSettings.password = null
                    SdwanSettings.authType = "1"
                    MyVPNService.stopVpn()
                    authenticateGateway(oldHost, oldPost)
                    return@sendRequest
                }
                LoadingDiaglog.dismissCurrent()
                SdwanSettings.host = oldHost
                SdwanSettings.post = oldPost
                Toast.makeText(this, logoutResponse.getErrorMsg("网关修改失败"), Toast.LENGTH_LONG).show()
            },
            { error ->
                LoadingDiaglog.dismissCurrent()
                SdwanSettings.host = oldHost
                SdwanSettings.post = oldPost
                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            }
        )
    }

    private fun authenticateGateway(oldHost: String?, oldPost: String?) {
        ApiClient.getInstance().sendRequest(
            LoginRequest(),
            AuthResponse::class.java,
            { authResponse ->
                LoadingDiaglog.dismissCurrent()
                // Success needs both the response flag and a non-empty nextauth, because nextauth
                // becomes the new authType. A success response with an empty nextauth falls
                // through to the rollback below.
                if (authResponse.isSuccess && !TextUtils.isEmpty(authResponse.nextauth)) {
                    SdwanSettings.serviceType = authResponse.service_type
                    SdwanSettings.authType = authResponse.nextauth!!
                    SdwanSettings.isChangeConfining = false
                    App.finishAll()
                    Toast.makeText(this, "网关修改成功", Toast.LENGTH_LONG).show()
                    // Posted rather than called directly, so the login screen starts only after
                    // App.finishAll has returned.
                    Handler().postDelayed({ LoginActivity.start(this) }, 50)
                    return@sendRequest
                }
                // Only host and port are rolled back here. The credentials and authType cleared
                // after logout stay as they are, and the VPN stays stopped.
                SdwanSettings.host = oldHost
                SdwanSettings.post = oldPost
                Toast.makeText(this, authResponse.getErrorMsg("网关修改失败"), Toast.LENGTH_LONG).show()
            },
            { error ->
                LoadingDiaglog.dismissCurrent()
                SdwanSettings.host = oldHost
                SdwanSettings.post = oldPost
                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            }
        )
    }
}
