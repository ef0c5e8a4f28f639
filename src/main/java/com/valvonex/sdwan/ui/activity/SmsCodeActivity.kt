/*
 * Runs the SMS verification step of login. It shows the saved phone number and lets the user
 * request a code, which disables the request button behind a 59-second countdown. Submitting the
 * code starts a chain of calls: verifySmsCode, then handleAuthResult, then fetchNetworkConfig.
 * That chain ends by calling ZtnaNetManager.sendReport or by opening MainActivity. SdwanSettings
 * is the shared state that each step reads and writes. The loading dialog shown before
 * verification is dismissed on every branch of the chain.
 */
package com.valvonex.sdwan.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.request.LoginRequest
import com.valvonex.sdwan.request.NetConfigRequest
import com.valvonex.sdwan.request.SmsSendRequest
import com.valvonex.sdwan.request.ZtnaNetManager
import com.valvonex.sdwan.res.AuthResponse
import com.valvonex.sdwan.res.BaseResponse
import com.valvonex.sdwan.res.NetworkConfigResponse
import com.valvonex.sdwan.ui.LoadingDiaglog
import com.valvonex.sdwan.ui.view.InputView
import com.sdwan.sslvpn.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SmsCodeActivity: BaseActivity() {
    /**
     * Holds the countdown coroutine, so a new code request can cancel the old countdown and
     * onDestroy can stop it.
     */
    private var job: Job? = null

    /**
     * Drops clicks that come within 800 ms of the last accepted one. The listener lambda captures
     * lastClickTime, so each view set up this way keeps its own timer. Example: after a click
     * accepted at t=1000, a click at 1700 is logged and ignored, while one at 1801 runs.
     */
    private fun View.setDebouncedClickListener(l: (View) -> Unit) {
        var lastClickTime = 0L

        setOnClickListener {
            val now = System.currentTimeMillis()
            if (now - lastClickTime > 800L) {
                lastClickTime = now
                l(this)
            } else {
                DebugUtils.logger.log("fastclick","fast click, that is cancel")
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_code)
        ImmersionBar.with(this)
            .statusBarView(findViewById(R.id.v_status))
            .statusBarDarkFont(false)
            .init()


        findViewById<InputView>(R.id.iv_sms_code)
            .setTitle("验证码")
            .setNumericInput()
            .setMaxLength(6)

        findViewById<TextView>(R.id.tv_tel_phone).text = "手机号 : "+ SdwanSettings.telephone

        // Sets authType back to "3" before returning to LoginActivity and closing this screen.
        findViewById<ImageView>(R.id.iv_pre).setOnClickListener {
            SdwanSettings.authType = "3"
            startActivity(Intent(this,LoginActivity::class.java))
            finish()

        }



        findViewById<Button>(R.id.iv_sms_get).apply {
            // 设置默认状态
            setBackgroundColor(ContextCompat.getColor(this@SmsCodeActivity, R.color.colorPrimary))

            setOnClickListener {
                // 获取验证码
                // 这里点击后会立即触发请求
               this@apply.isEnabled = false

                // Stops any countdown still running before a new one starts.
                job?.cancel()
                // The countdown runs in its own scope, not tied to the activity, which is why
                // onDestroy must cancel it. Each pass updates the label on the main thread and
                // then waits one second, so the label counts from 59 down to 1. About 59 s after
                // the click, the button is re-enabled and its label and colour are restored.
                job = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch(Dispatchers.IO) {
                    var count = 59
                    while (count >= 1) {
                        withContext(Dispatchers.Main) {
                            this@apply.setBackgroundColor(ContextCompat.getColor(this@SmsCodeActivity, R.color.gray)) // 按钮不可用时的颜色
                            this@apply.text = "${count}秒后重试"
                        }
                        delay(1000)
                        count--
                    }

                    withContext(Dispatchers.Main) {
                        this@apply.isEnabled = true
                        this@apply.text = "获取验证码"
                        this@apply.setBackgroundColor(ContextCompat.getColor(this@SmsCodeActivity, R.color.colorPrimary)) // 恢复按钮可用时的颜色
                    }
                }

                // The code request is sent as soon as the countdown starts. On success nothing
                // happens, and on failure only the message is shown. The countdown keeps running
                // in both cases.
                ApiClient.getInstance().sendRequest(SmsSendRequest(),BaseResponse::class.java, onSuccess = {

                }, onError = {
                    Toast.makeText(this@SmsCodeActivity,it,Toast.LENGTH_LONG).show()
                })
            }
        }


        findViewById<ImageView>(R.id.iv_next).setDebouncedClickListener {
            val smsNumber = findViewById<InputView>(R.id.iv_sms_code).getInputText()

            // This runs before the empty check, so empty input also replaces the saved authcode.
            SdwanSettings.authcode = smsNumber

            if(TextUtils.isEmpty(smsNumber)){
                Toast.makeText(this@SmsCodeActivity,"请输入验证码",Toast.LENGTH_LONG).show()
                return@setDebouncedClickListener
            }
            // Whichever branch of the verification chain finishes will dismiss this dialog.
            LoadingDiaglog.show()


            verifySmsCode()

        }

    }
    /**
     * A reply counts as success only when isSuccess is true and nextauth is non-empty. In that
     * case the service type, password-change flag and phone number are saved before
     * handleAuthResult runs. Otherwise the error message is shown, falling back to "验证码错误" when
     * the reply has none.
     */
    private fun verifySmsCode(){
        ApiClient.getInstance().sendRequest(LoginRequest(),
            AuthResponse::class.java, onSuccess = {
                    authRes ->
                DebugUtils.logger.log("loginPass","authRes:${authRes}")

                if(authRes.isSuccess && !TextUtils.isEmpty(authRes.nextauth)){

                    SdwanSettings.serviceType = authRes.service_type
                    SdwanSettings.canChangePwd = authRes.canchangepwd
                    SdwanSettings.telephone = authRes.telephone
                    // 继续下一步认证
                    handleAuthResult(authRes)
                }else{
                    LoadingDiaglog.dismissCurrent()
                    Toast.makeText(this@SmsCodeActivity, authRes.getErrorMsg("验证码错误"), Toast.LENGTH_LONG).show()
                }


            }, onError = {
                //it为错误信息
                LoadingDiaglog.dismissCurrent()
                Toast.makeText(this@SmsCodeActivity,it,Toast.LENGTH_LONG).show()
            })
    }

    private fun fetchNetworkConfig(){
        ApiClient.getInstance().sendRequest(
            NetConfigRequest(),
            NetworkConfigResponse::class.java,
            onSuccess = { res ->
                LoadingDiaglog.dismissCurrent()
                if (res.isSuccess) {
                    SdwanSettings.networkConfig = res
                    // The service-type-one path hands off to ZtnaNetManager.sendReport and does
                    // not finish this activity here.
                    if(SdwanSettings.isServiceTypeOne){
                        ZtnaNetManager.sendReport(this)

                    }else{
                        //正常流程，提醒到主界面
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                } else {
                    // On a failed config reply the user stays on this screen, and the dialog is
                    // already dismissed.
                    Toast.makeText(this, res.getErrorMsg("获取网络配置失败"), Toast.LENGTH_LONG).show()
                }
            },
            onError = { err ->
                LoadingDiaglog.dismissCurrent()
                Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            }
        )
    }

    private fun handleAuthResult(authRes: AuthResponse) {

        // The session id is saved only when it is non-empty; otherwise the earlier value is kept.
        if (!TextUtils.isEmpty(authRes.sessionid)) {
            SdwanSettings.sessionId = authRes.sessionid!!
        }

        if (TextUtils.isEmpty(authRes.nextauth)) {
            LoadingDiaglog.dismissCurrent()
            Toast.makeText(this@SmsCodeActivity, "服务器异常", Toast.LENGTH_LONG).show()
            return
        }

        SdwanSettings.authType = authRes.nextauth!!
        // Only the step value "0" goes on to fetch the network config. Any other value ends the
        // flow with a server error toast.
        when (SdwanSettings.authType) {
            "0" -> fetchNetworkConfig()
            else -> {
                LoadingDiaglog.dismissCurrent()
                Toast.makeText(this@SmsCodeActivity, "服务器异常", Toast.LENGTH_LONG).show()
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it no longer updates the button after the activity is destroyed.
        job?.cancel()
    }

}
