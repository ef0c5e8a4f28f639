/*
 * Runs the app end to end against a Gateway. The tests cover update offers at start, gateway setup
 * and change, each login kind with its field checks, password change, logout, the session ending
 * on leave, and the client's certificate and host-name checks. Each test first sets
 * gateway.settings or saved values, then launches with the GatewayTest helpers. It then waits on
 * the top activity, a toast or the gateway's own records: knocks, sessions, log and the last SMS
 * code.
 */
package com.valvonex.sdwan

import android.app.AlertDialog
import android.content.DialogInterface
import com.sdwan.sslvpn.R
import com.valvonex.sdwan.http.SslClientHelper
import com.valvonex.sdwan.utils.NetworkUtils
import com.valvonex.sdwan.ui.activity.ChangePwdActivity
import com.valvonex.sdwan.ui.activity.ConfigActivity
import com.valvonex.sdwan.ui.activity.LoginActivity
import com.valvonex.sdwan.ui.activity.MainActivity
import com.valvonex.sdwan.ui.activity.SettingActivity
import com.valvonex.sdwan.ui.activity.SettingNetworkActivity
import com.valvonex.sdwan.ui.activity.SmsCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import javax.net.ssl.SSLSocket

class GatewayJobsTest : GatewayTest() {

    private fun updateDialog(): androidx.appcompat.app.AlertDialog {
        // Waits until the latest dialog is the AppCompat kind before casting, so the cast that
        // follows holds.
        waitFor { ShadowAlertDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        return ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    @Test
    fun splashKnocksAndOfferedUpdateGoesOnWhenCancelled() {
        // With needupdate at 1, the offered update can be declined and start goes on to login. The
        // counts show at least two accepted knocks and no rejected ones along the way.
        gateway.settings["needupdate"] = "1"
        saved()
        host.launch()
        updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { host.top is LoginActivity }
        assertTrue(gateway.validKnocks >= 2)
        assertEquals(0, gateway.invalidKnocks)
    }

    @Test
    fun forcedUpdateOpensTheDownloadAndLeaves() {
        gateway.settings["needupdate"] = "2"
        saved()
        host.launch()
        // With needupdate at 2, the positive button opens the download outside the app and every
        // activity finishes, so top becomes null.
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { host.top == null }
        // single fails unless exactly one external intent was sent. The URL uses the loopback host
        // and the gateway's free port.
        assertEquals("https://127.0.0.1:${gateway.port()}/client/sslvpn.apk", host.external.single().dataString)
    }

    @Test
    fun gatewaySetupAsksTheAuthTypeAndOpensLogin() {
        launchTo<ConfigActivity>()
        // Host and post are typed by hand. After next, the app stores the auth type the gateway
        // reports, 3 with the shipped settings.
        input(R.id.iv_host, "127.0.0.1")
        input(R.id.iv_post, gateway.port().toString())
        click(R.id.iv_next)
        waitFor { host.top is LoginActivity }
        assertEquals("3", SdwanSettings.authType)
        assertEquals(false, SdwanSettings.isChangeConfining)
        assertTrue(gateway.validKnocks >= 2)
    }

    @Test
    fun passwordLoginFetchesTheNetworkConfigAndOpensMain() {
        saved()
        launchTo<LoginActivity>()
        login()
        waitFor { host.top is MainActivity }
        // The address is compared after NetworkUtils.normalizeIpAddress, and the route count pins
        // the two routes of the shipped config.
        assertEquals("10.8.0.2", NetworkUtils.normalizeIpAddress(SdwanSettings.networkConfig!!.address))
        assertEquals(2, SdwanSettings.networkConfig!!.routes!!.size)
        assertEquals("alice", SdwanSettings.username)
    }

    @Test
    fun loginFieldChecksAndWrongPassword() {
        saved()
        launchTo<LoginActivity>()
        // Next with empty fields is refused by the screen itself, so the toast is checked at once
        // without waiting.
        click(R.id.iv_next)
        assertEquals("请输入用户名", toast())
        // Each Thread.sleep(900) in these tests sits between two clicks on the same next button.
        Thread.sleep(900)
        login(password = "wrong-1!")
        waitForToast("用户名或密码错误")
        assertTrue(host.top is LoginActivity)
    }

    @Test
    fun securityIdLogin() {
        // auth 4 on the gateway and saved type 4 bring up the security ID field. 12a fails the
        // format check on the screen; 246810 passes and ends up in qaxId.
        gateway.settings["auth"] = "4"
        saved("4")
        launchTo<LoginActivity>()
        input(R.id.iv_qax_id, "12a")
        click(R.id.iv_next)
        assertEquals("安全ID格式不正确", toast())
        input(R.id.iv_qax_id, "246810")
        Thread.sleep(900)
        click(R.id.iv_next)
        waitFor { host.top is MainActivity }
        assertEquals("246810", SdwanSettings.qaxId)
    }

    @Test
    fun savedCredentialsLogInByThemselves() {
        // No click is made here. With saved type 0 and stored credentials, reaching MainActivity
        // shows the app logged in by itself.
        saved("0")
        SdwanSettings.username = "alice"
        SdwanSettings.password = "Abc12345!"
        launchTo<LoginActivity>()
        waitFor { host.top is MainActivity }
    }

    @Test
    fun autoLoginWithNothingSavedLeavesTheFieldsToTheUser() {
        saved("0")
        launchTo<LoginActivity>()
        // The saved 0 is replaced by the gateway's 3, and with nothing stored no dialog stays up.
        // Only then are the fields filled by hand.
        waitFor { SdwanSettings.authType == "3" && dialog() == null }
        login()
        waitFor { host.top is MainActivity }
    }

    @Test
    fun authTypeRefusedWithAStoredSessionEndsThatSessionOnce() {
        // An empty auth setting makes the gateway refuse the auth type. The stored session id must
        // then be ended with exactly one quit request.
        gateway.settings["auth"] = ""
        saved("0")
        SdwanSettings.sessionId = "ended"
        launchTo<LoginActivity>()
        waitFor { dialog() == null }
        // A condition that never holds just steps for a second, giving any repeated quit request
        // time to reach the log before the count.
        host.waitUntil(1_000) { false }
        assertEquals(1, gateway.log.count { it.startsWith("ssl_user_quit_request") })
    }

    @Test
    fun expiredPasswordAndFirstLoginOpenThePasswordChange() {
        saved()
        launchTo<LoginActivity>()
        // The first account gets the expired-password tip with a right button, and the second a
        // one-button dialog. Both lead to ChangePwdActivity.
        login("carol")
        waitFor { dialog()?.view?.findViewById<android.widget.TextView>(R.id.tv_tips)?.text == "密码过期，请修改密码" }
        dialogButton(R.id.btn_right).performClick()
        waitFor { host.top is ChangePwdActivity }
        // Finishing the password screen by hand returns to login, which step restarts.
        host.top!!.finish()
        waitFor { host.top is LoginActivity }
        Thread.sleep(900)
        login("dave")
        dialogButton(R.id.btn_click).performClick()
        waitFor { host.top is ChangePwdActivity }
    }

    @Test
    fun smsStepChecksTheCode() {
        // next at 5 makes the gateway ask for an SMS step after the password.
        gateway.settings["next"] = "5"
        saved()
        launchTo<LoginActivity>()
        login()
        waitFor { host.top is SmsCodeActivity }
        click(R.id.iv_sms_get)
        waitFor { gateway.lastSmsCode != null }
        // The get button is disabled once a code has been sent.
        assertEquals(false, host.top!!.findViewById<android.widget.Button>(R.id.iv_sms_get).isEnabled)
        // Picks a code sure to differ from the real one: if the gateway sent 000000, the wrong try
        // is 111111; otherwise it is 000000.
        input(R.id.iv_sms_code, if (gateway.lastSmsCode == "000000") "111111" else "000000")
        click(R.id.iv_next)
        waitForToast("验证码错误")
        input(R.id.iv_sms_code, gateway.lastSmsCode!!)
        Thread.sleep(900)
        click(R.id.iv_next)
        waitFor { host.top is MainActivity }
        click(R.id.iv_setting)
        waitFor { host.top is SettingActivity }
        click(R.id.tv_pwd)
        waitFor { host.top is ChangePwdActivity }
    }

    private fun loggedInSettings() {
        saved()
        launchTo<LoginActivity>()
        login()
        waitFor { host.top is MainActivity }
        click(R.id.iv_setting)
        waitFor { host.top is SettingActivity }
    }

    @Test
    fun passwordChangeChecksThenStoresTheNewPassword() {
        loggedInSettings()
        click(R.id.tv_pwd)
        waitFor { host.top is ChangePwdActivity }
        // Each row is the old, new and confirm fields with the toast the screen shows for them.
        // All three fields are refilled every row, so no row depends on the one before.
        val checks = listOf(
            Triple("", "", "") to "请填写原密码",
            Triple("Abc12345!", "abcdefgh1", "abcdefgh1") to "密码不符合安全要求",
            Triple("Abc12345!", "Abc12345!", "Abc12345!") to "原密码与新密码一致",
            Triple("Abc12345!", "Xyz98765@", "Xyz98765#") to "请确认新密码",
        )
        for ((fields, message) in checks) {
            input(R.id.iv_pwd, fields.first)
            input(R.id.iv_pwd_new, fields.second)
            input(R.id.iv_pwd_confirm, fields.third)
            click(R.id.tv_ok)
            assertEquals(message, toast())
        }
        // iv_pwd_new still holds Xyz98765@ from the last row, so only the old password and the
        // confirmation are set. The gateway rejects the wrong old password and accepts the right
        // one.
        input(R.id.iv_pwd, "Wrong123!")
        input(R.id.iv_pwd_confirm, "Xyz98765@")
        click(R.id.tv_ok)
        waitForToast("原密码错误")
        input(R.id.iv_pwd, "Abc12345!")
        click(R.id.tv_ok)
        waitForToast("修改密码成功")
        // The gateway keeps the password under the user's key, and the app stores the new one as
        // well.
        assertEquals("Xyz98765@", gateway.settings["user.alice"])
        assertEquals("Xyz98765@", SdwanSettings.password)
    }

    @Test
    fun logoutEndsTheSessionAndClearsTheCredentials() {
        loggedInSettings()
        click(R.id.tv_logout)
        waitForToast("注销成功")
        waitFor { host.top is LoginActivity }
        assertNull(SdwanSettings.username)
        assertNull(SdwanSettings.password)
        // An empty sessions map shows that the gateway saw logout end the session.
        assertTrue(gateway.sessions.isEmpty())
    }

    @Test
    fun gatewayChangeChecksThePortAndMovesToTheNewGateway() {
        loggedInSettings()
        click(R.id.tv_network)
        waitFor { host.top is SettingNetworkActivity }
        input(R.id.iv_post, "80")
        click(R.id.tv_ok)
        // 80 is below the 1025 lower bound the screen checks, so it is refused without a request.
        assertEquals("请填写正确端口号，范围为1025-65535", toast())
        input(R.id.iv_post, gateway.port().toString())
        click(R.id.tv_ok)
        assertEquals("网关信息无变化", toast())
        // A second gateway on another free port. finally stops it even when an assertion fails,
        // while tearDown stops the first.
        val other = startGateway()
        try {
            input(R.id.iv_post, other.port().toString())
            click(R.id.tv_ok)
            waitForToast("网关修改成功")
            waitFor { host.top is LoginActivity }
            assertEquals(other.port().toString(), SdwanSettings.post)
            // After a successful move, post holds the new port and isChangeConfining is back to
            // false.
            assertEquals(false, SdwanSettings.isChangeConfining)
        } finally {
            other.stop()
        }
    }

    @Test
    fun failedGatewayChangeRestoresTheOldGateway() {
        loggedInSettings()
        click(R.id.tv_network)
        waitFor { host.top is SettingNetworkActivity }
        // ServerSocket(0) takes a free port and use closes it at once, so the number names a port
        // nothing listens on.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        input(R.id.iv_post, closed.toString())
        click(R.id.tv_ok)
        waitForToast("网络请求失败")
        // The failed request leaves post at the old gateway's port.
        assertEquals(gateway.port().toString(), SdwanSettings.post)
    }

    @Test
    fun leavingTheAppEndsTheSession() {
        saved()
        launchTo<LoginActivity>()
        login()
        waitFor { host.top is MainActivity }
        assertEquals(1, gateway.sessions.size)
        // Finishing the last activity is enough for the gateway to see the session end.
        host.top!!.finish()
        waitFor { gateway.sessions.isEmpty() }
    }

    private fun certificateFailure(alias: String, message: String) {
        // The setUp gateway is replaced by one serving the certificate under alias. Assigning
        // gateway makes tearDown stop the new one, and it is started with tunnel off because
        // gateway is already initialized.
        gateway.stop()
        gateway = startGateway { it["keystore.alias"] = alias }
        saved()
        launchTo<LoginActivity>()
        login()
        waitForToast(message)
    }

    @Test
    fun expiredCertificate() = certificateFailure("expired", "服务器证书过期")

    @Test
    fun notYetValidCertificate() = certificateFailure("future", "服务器证书未生效")

    /**
     * A certificate under the rogue alias gets only the general request-failure toast, unlike the
     * two dated cases above.
     */
    @Test
    fun certificateNotSignedByTheAppsCa() = certificateFailure("rogue", "网络请求失败")

    @Test
    fun certificateOfTheAppsCaForAnotherNameIsRefused() {
        (SslClientHelper.sslSocketFactory().createSocket("127.0.0.1", gateway.port()) as SSLSocket).use {
            assertTrue(SslClientHelper.hostnameVerifier().verify("127.0.0.1", it.session))
            assertFalse(SslClientHelper.hostnameVerifier().verify("gateway.example", it.session))
        }
    }
}
