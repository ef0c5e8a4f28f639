/*
 * Collects the current password, a new one and a confirmation, and checks them locally. Only when
 * every check passes does it send a ChangePasswordRequest through ApiClient. A loading dialog
 * covers the request, and both callbacks dismiss it. On success the new password replaces the
 * stored one and the screen closes; every failure keeps the screen open and shows a toast.
 */
package com.valvonex.sdwan.ui.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.request.ChangePasswordRequest
import com.valvonex.sdwan.res.BaseResponse
import com.valvonex.sdwan.ui.LoadingDiaglog
import com.valvonex.sdwan.ui.view.InputView
import com.valvonex.sdwan.utils.KeyboardUtils
import com.sdwan.sslvpn.R

class ChangePwdActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        ImmersionBar.with(this)
            .statusBarView(findViewById(R.id.v_status))
            .statusBarDarkFont(false).init()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { view ->
            onBackPressed()
        }
        // The old-password field allows 32 characters, while both new-password fields stop at 31,
        // the upper bound the pattern below also enforces.
        findViewById<InputView>(R.id.iv_pwd).setTitle("原密码")
            .enablePasswordMode().setMaxLength(32)
        findViewById<InputView>(R.id.iv_pwd_new).setTitle("新密码")
            .enablePasswordMode()
            .setTips("长度8-31位, 同时包含数字、字母及英文符号, 符号支持~!@#\$%^&*()_=")
            .setMaxLength(31)
        findViewById<InputView>(R.id.iv_pwd_confirm).setTitle("确认密码")
            .enablePasswordMode().setMaxLength(31)
        findViewById<TextView>(R.id.tv_ok).setOnClickListener { view ->
            KeyboardUtils.hideKeyboard(this)
            // The checks run in a fixed order: empty old, empty new, empty confirm, pattern, then
            // the two equality checks. The first one that fails shows its toast and returns before
            // any request is sent.
            val oldPwd = findViewById<InputView>(R.id.iv_pwd).getInputText()
            if (TextUtils.isEmpty(oldPwd)) {
                Toast.makeText(this, "请填写原密码", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val newPwd = findViewById<InputView>(R.id.iv_pwd_new).getInputText()
            if (TextUtils.isEmpty(newPwd)) {
                Toast.makeText(this, "请填写新密码", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val confirmPwd = findViewById<InputView>(R.id.iv_pwd_confirm).getInputText()
            if (TextUtils.isEmpty(confirmPwd)) {
                Toast.makeText(this, "请确认新密码", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // The lookaheads require at least one digit, one ASCII letter and one symbol from
            // ~!@#$%^&*()_=, and the whole string must be 8 to 31 characters long; abc12345 fails
            // for lack of a symbol, while abc123!x passes at exactly 8.
            val pattern = "^(?=.*[0-9])(?=.*[A-Za-z])(?=.*[~!@#\$%^&*()_=]).{8,31}\$"
            val regex = Regex(pattern)
            if (!newPwd.matches(regex)) {
                Toast.makeText(this, "密码不符合安全要求", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            if (oldPwd.equals(newPwd)) {
                Toast.makeText(this, "原密码与新密码一致", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // A confirmation that differs from the new password shows the same message as an empty
            // confirmation.
            if(!newPwd.equals(confirmPwd)){
                Toast.makeText(this, "请确认新密码", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            LoadingDiaglog.show()
            ApiClient.getInstance().sendRequest(
                ChangePasswordRequest(
                    oldPwd,
                    newPwd
                ), BaseResponse::class.java, {response ->
                    LoadingDiaglog.dismissCurrent()
                    // Only a success response writes newPwd to SdwanSettings.password and closes
                    // the screen; otherwise getErrorMsg is given a fixed fallback text and the
                    // stored password stays as it was.
                    if (response.isSuccess) {
                        // 修改密码成功
                        SdwanSettings.password = newPwd
                        Toast.makeText(this, "修改密码成功", Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(this, response.getErrorMsg("修改密码失败"), Toast.LENGTH_LONG).show()
                    }
                }, { error ->
                    LoadingDiaglog.dismissCurrent()
                    // The error callback receives a message string, which is shown unchanged.
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                })
        }

    }
}
