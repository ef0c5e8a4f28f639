/*
 * Takes a gateway host and port, saves them in SdwanSettings, and sends two SPA packets from a
 * background coroutine. It then asks the gateway which authentication step comes next. Pressing
 * next resets the session state and sets isChangeConfining. The coroutine switches back to the
 * main thread to call requestAuthType, whose success path waits for an update check before it
 * clears that flag, stores the auth type and opens LoginActivity.
 */
package com.valvonex.sdwan.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.request.LoginRequest
import com.valvonex.sdwan.res.AuthResponse
import com.valvonex.sdwan.ui.LoadingDiaglog
import com.valvonex.sdwan.ui.view.InputView
import com.valvonex.sdwan.utils.SpaSender
import com.valvonex.sdwan.utils.UpdateDialogs
import com.sdwan.sslvpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigActivity : BaseActivity() {

    /**
     * Kept so that onDestroy can cancel a pending SPA sequence before it reaches its main-thread
     * step.
     */
    private var syncJob: Job? = null
    private fun requestAuthType(){
        LoadingDiaglog.show()
        ApiClient.getInstance().sendRequest(
            LoginRequest(),
            AuthResponse::class.java, { authRes ->
                DebugUtils.logger.log("CONFIG_getAuthType", "authRes:" + authRes)
                LoadingDiaglog.dismissCurrent()
                // Success needs both the response flag and a non-empty nextauth. That check is
                // what lets the later nextauth!! pass, since TextUtils.isEmpty also treats null as
                // empty.
                if (authRes.isSuccess && !TextUtils.isEmpty(authRes.nextauth)) {
                    SdwanSettings.serviceType = authRes.service_type
                    // Clearing the flag, storing the auth type and navigating are all deferred to
                    // this callback, so this screen stays open until the update check invokes it.
                    UpdateDialogs.checkUpdate(this) {
                        SdwanSettings.isChangeConfining = false

                        SdwanSettings.authType = authRes.nextauth!!
                        LoginActivity.start(this)
                        finish()
                    }

                    return@sendRequest
                }
                // Every other response leaves isChangeConfining true, as set by the next press.
                Toast.makeText(this, authRes.getErrorMsg(), Toast.LENGTH_LONG).show()
            }, { error ->
                DebugUtils.logger.log("CONFIG_getAuthType", "authRes:" + error)
                LoadingDiaglog.dismissCurrent()
                Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            }
        )

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_config)

        ImmersionBar.with(this)
            .statusBarView(findViewById(R.id.v_status))
            .statusBarDarkFont(false).init()
        findViewById<TextView>(R.id.tv_title_welcome).setOnClickListener { view ->
            DebugUtils.logger.onTitleClick(this)
        }
        val hostInput = findViewById<InputView>(R.id.iv_host)
            .setTitle("网关地址或域名")
            .setAlphanumericInput()
            .setMaxLength(64)
        // Both fields are refilled from the saved settings, or left empty when nothing is stored.
        hostInput.setContent(SdwanSettings.host ?: "")
        val postInput = findViewById<InputView>(R.id.iv_post)
            .setTitle("端口号")
            .setNumericInput()
            .setMaxLength(5)
        postInput.setContent(SdwanSettings.post ?: "")
        // Host and port are saved unchecked, and authType and sessionId are reset before any
        // network call.
        findViewById<ImageView>(R.id.iv_next).setOnClickListener { view ->
            val host = findViewById<InputView>(R.id.iv_host).getInputText()
            val port = findViewById<InputView>(R.id.iv_post).getInputText()

            SdwanSettings.authType = "1"
            SdwanSettings.sessionId = ""
            SdwanSettings.host = host
            SdwanSettings.post = port
            SdwanSettings.isChangeConfining = true
            LoadingDiaglog.show()
            // The SPA is sent twice, 20 ms apart, then a one-second wait precedes the auth
            // request. Each press launches a new job and overwrites syncJob without cancelling the
            // earlier one.
            syncJob = GlobalScope.launch(Dispatchers.IO) {
                SpaSender.sendSpa()
                delay(20)
                SpaSender.sendSpa()
                delay(1000)
                withContext(Dispatchers.Main){
                    LoadingDiaglog.dismissCurrent()
                    requestAuthType()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A cancelled job stops at its next delay or withContext, so requestAuthType is not
        // reached for a destroyed activity.
        syncJob?.cancel()
    }
}
