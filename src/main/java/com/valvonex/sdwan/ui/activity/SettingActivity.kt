/*
 * Settings screen. It shows a logout label with the current username and the app version, and
 * opens the network settings, password change and more-information screens. Logout sends a
 * UserQuitRequest and shows a loading dialog while it runs. On success it clears the stored
 * credentials, opens login, stops the VPN and calls App.finishAll. Tapping the version label calls
 * the debug opener, and repeated logo taps change the version text.
 */
package com.valvonex.sdwan.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.App
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.MyVPNService
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.request.UserQuitRequest
import com.valvonex.sdwan.res.BaseResponse
import com.valvonex.sdwan.ui.LoadingDiaglog
import com.sdwan.sslvpn.R

class SettingActivity : BaseActivity() {

    private var tapCount = 0
    private val tapLimit = 10

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        ImmersionBar.with(this).statusBarView(findViewById<View>(R.id.v_status)).statusBarDarkFont(false).init()
        findViewById<TextView>(R.id.tv_logout).text =
            "注销 " + SdwanSettings.username
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tv_network).setOnClickListener {
            startActivity(Intent(this, SettingNetworkActivity::class.java))
        }
        findViewById<TextView>(R.id.tv_pwd).setOnClickListener {
            // Only the exact string "1" opens the password screen. Any other value, including
            // null, shows a toast and logs that value.
            if ("1" == SdwanSettings.canChangePwd) {
                startActivity(Intent(this, ChangePwdActivity::class.java))
            } else {
                Toast.makeText(this, "当前用户不支持密码修改", Toast.LENGTH_LONG).show()
                DebugUtils.logger.log("Settings", "can not change pwd:${SdwanSettings.canChangePwd}")
            }
        }
        findViewById<TextView>(R.id.tv_more).setOnClickListener {
            // The flag picks MoreInfo2Activity; otherwise the route and DNS list in
            // MoreInfoActivity is shown.
            if (SdwanSettings.isServiceTypeOne) {
                startActivity(Intent(this, MoreInfo2Activity::class.java))
            } else {
                startActivity(Intent(this, MoreInfoActivity::class.java))
            }
        }
        findViewById<TextView>(R.id.tv_logout).setOnClickListener {
            // The dialog is dismissed in both the success and the failure callback, so neither
            // path leaves it showing.
            LoadingDiaglog.show()
            ApiClient.getInstance().sendRequest(UserQuitRequest(), BaseResponse::class.java, {
                LoadingDiaglog.dismissCurrent()
                // A response can arrive with isSuccess false; then the server message is shown,
                // falling back to the fixed failure text.
                if (it.isSuccess) {
                    SdwanSettings.let {
                        // Credentials are cleared and authType reset before the login screen
                        // starts. The VPN is stopped, and App.finishAll runs last.
                        it.username = null
                        it.password = null
                        it.authType = "3"
                        LoginActivity.start(this)
                        MyVPNService.stopVpn()
                        Toast.makeText(this, "注销成功", Toast.LENGTH_LONG).show()
                        App.finishAll()
                    }
                } else {
                    Toast.makeText(this, it.getErrorMsg("注销失败"), Toast.LENGTH_LONG).show()
                }
            }, {
                // The failure callback's value is shown directly as the toast text.
                LoadingDiaglog.dismissCurrent()
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            })
        }
        findViewById<TextView>(R.id.tv_version).text =
            "Ver  " + this.packageManager.getPackageInfo(this.packageName, 0).versionName
        findViewById<TextView>(R.id.tv_version).setOnClickListener {
            DebugUtils.logger.openDebug(this)
        }
        // Tapping the logo more than tapLimit times changes the version label
        findViewById<ImageView>(R.id.iv_logo).setOnClickListener {
            // tapCount is never reset while this activity lives. With tapLimit 10, the label first
            // changes on the 11th tap and is rewritten on every tap after that.
            tapCount++
            if (tapCount > tapLimit) {
                findViewById<TextView>(R.id.tv_version).text =
                    "Ver release" + this.packageManager.getPackageInfo(this.packageName, 0).versionName
            }
        }
    }

}
