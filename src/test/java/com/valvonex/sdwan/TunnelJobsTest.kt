/*
 * Runs the app against a live gateway with its tunnel open and checks what a connected VPN does:
 * the VpnService.Builder setup, traffic through the virtual device, keepalives, and each way the
 * connection ends. The shadow builder's device is a file. Appending bytes hands the app an
 * outgoing packet, and what comes back from the gateway is appended after it, so replies are read
 * by offset. Most tests start from connected() and end by waiting for MyVPNService to stop.
 */
package com.valvonex.sdwan

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.system.OsConstants
import android.view.KeyEvent
import android.widget.TextView
import com.sdwan.sslvpn.R
import com.valvonex.sdwan.ui.activity.LoginActivity
import com.valvonex.sdwan.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import vpn.ShadowVpnBuilder
import java.io.FileOutputStream

class TunnelJobsTest : GatewayTest() {
    override val tunnel = true



    /** An IPv4 ICMP echo request from the tunnel address to the gateway's DNS address. */
    private fun ping(): ByteArray {
        // 0x45 is IPv4 with a 20-byte header, followed by total length 60, TTL 64 and protocol 1
        // (ICMP). Both checksums stay zero: the gateway's tunnel handler never checks them, and
        // its echoReply computes both anew.
        val packet = ByteArray(60)
        byteArrayOf(0x45, 0, 0, 60, 0x12, 0x34, 0, 0, 64, 1).copyInto(packet)
        byteArrayOf(10, 8, 0, 2, 10, 8, 0, 1).copyInto(packet, 12)
        // Type 8, an echo request, is the only kind of packet the gateway's tunnel handler
        // answers.
        packet[20] = 8
        for (i in 28 until 60) packet[i] = i.toByte()
        return packet
    }

    @Test
    fun connectSetsUpTheTunnelFromTheNetworkConfig() {
        connected()
        assertEquals("10.8.0.2", text(R.id.tv_address_server))
        assertNotNull(shadowOf(host.service).lastForegroundNotification)
        assertEquals(listOf("10.8.0.2/24"), ShadowVpnBuilder.addresses)
        assertEquals(listOf("10.8.0.0/24", "192.168.77.0/24"), ShadowVpnBuilder.routes)
        assertEquals(listOf("10.8.0.1"), ShadowVpnBuilder.dnsServers)
        // Allowing both families in VpnService.Builder lets a family that has no tunnel address
        // bypass the VPN instead of being blocked.
        assertEquals(listOf(OsConstants.AF_INET, OsConstants.AF_INET6), ShadowVpnBuilder.families)
        assertEquals(SdwanSettings.sessionId, ShadowVpnBuilder.session)
        // Disallowing the app's own package keeps its connection to the gateway out of the tunnel.
        assertEquals(listOf("com.sdwan.sslvpn"), ShadowVpnBuilder.disallowed)
    }

    @Test
    fun pingThroughTheDeviceComesBackAndCountsAsTraffic() {
        connected()
        val request = ping()
        FileOutputStream(ShadowVpnBuilder.device, true).use { it.write(request) }
        // The reply is appended after the 60-byte request, so the file must reach 120 bytes. Bytes
        // 60..119 then hold the reply, which keeps the request's length.
        waitFor { ShadowVpnBuilder.device.length() >= 2L * request.size }
        val reply = ShadowVpnBuilder.device.readBytes().copyOfRange(request.size, 2 * request.size)
        assertEquals(0.toByte(), reply[20])
        // echoReply swaps the two address fields, so the reply's source is the request's
        // destination.
        assertTrue(reply.copyOfRange(12, 16).contentEquals(request.copyOfRange(16, 20)))
        assertTrue(reply.copyOfRange(28, 60).contentEquals(request.copyOfRange(28, 60)))
        waitFor { text(R.id.tv_total_upload) != "0" && text(R.id.tv_total_download) != "0" }
        assertEquals("B", text(R.id.tv_total_upload_unit))
        waitFor { text(R.id.tv_time).endsWith("秒") && text(R.id.tv_time) != "0秒" }
    }

    @Test
    fun keepaliveIsAnsweredEveryTenSeconds() {
        connected()
        Thread.sleep(9_000)
        // The gateway answers any 8-byte packet that starts with a session's SPI and logs this
        // line for each answer.
        waitFor { gateway.log.contains("tunnel: keepalive answered") }
        assertTrue(MyVPNService.isRunning())
    }

    @Test
    fun noKeepaliveAnswerStopsTheVpn() {
        // The gateway sends this setting shifted left 24 bits, so 0 goes out as 0. Once the
        // gateway is stopped, the first keepalive after the sleep goes unanswered.
        gateway.settings["keepalive_timeout"] = "0"
        connected()
        gateway.stop()
        Thread.sleep(9_000)
        waitFor { !MyVPNService.isRunning() && text(R.id.tv_state_connect) == "未连接" }
        // stop closed the HTTPS server and both UDP sockets, so a fresh gateway is started and
        // stored in its place.
        gateway = startGateway()
    }

    @Test
    fun tapWhileConnectedDisconnects() {
        connected()
        click(R.id.iv_opt)
        waitFor { !MyVPNService.isRunning() && host.service == null }
        waitForToast("VPN服务已经停止。")
        assertEquals("未连接", text(R.id.tv_state_connect))
        // The gateway removes a session only on ssl_user_quit_request, so an empty map shows the
        // app logged out when it disconnected.
        waitFor { gateway.sessions.isEmpty() }
    }

    @Test
    fun consentTakenBackBeforeTheTunnelIsUpEndsDisconnected() {
        ShadowVpnBuilder.revoked = true
        saved()
        launchTo<LoginActivity>()
        login()
        // The gateway logs each request with its method name first, so this waits until the app
        // has reached the main screen and asked for tunnel keys.
        waitFor { host.top is MainActivity && gateway.log.any { it.startsWith("ssl_change_cipher_request") } }
        waitFor { host.service == null && text(R.id.tv_state_connect) == "未连接" }
        assertFalse(MyVPNService.isRunning())
    }

    @Test
    fun revokedVpnStops() {
        connected()
        host.service!!.let { (it as MyVPNService).onRevoke() }
        waitFor { !MyVPNService.isRunning() && text(R.id.tv_state_connect) == "未连接" }
    }

    @Test
    fun backKeyAsksWhileConnectedAndExitsOnTheSecondPressWhileNot() {
        connected()
        host.top!!.onKeyUp(KeyEvent.KEYCODE_BACK, null)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("退出应用将停止VPN服务，是否确认退出？", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        click(R.id.iv_opt)
        waitFor { !MyVPNService.isRunning() && text(R.id.tv_state_connect) == "未连接" }
        val main = host.top!!
        main.onKeyUp(KeyEvent.KEYCODE_BACK, null)
        assertEquals("再按一次退出应用。", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onKeyUp(KeyEvent.KEYCODE_BACK, null)
        assertTrue(main.isFinishing)
    }

    @Test
    fun networkThatComesBackReconnects() {
        connected()
        val requests = gateway.log.count { it.startsWith("ssl_change_cipher_request") }
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(42)) }
        // Exactly one more key request shows that the returning network caused a single reconnect.
        waitFor { gateway.log.count { it.startsWith("ssl_change_cipher_request") } == requests + 1 }
        tapDisconnectsOnceConnectedAgain()
    }

    @Test
    fun launcherWhileConnectedOpensTheConnectedMainScreen() {
        connected()
        val first = host.top
        host.launch()
        waitFor { host.top is MainActivity && host.top !== first }
        tapDisconnectsOnceConnectedAgain()
    }

    /** Waits for the connected main screen after a connect to the running VPN; a tap then stops it. */
    private fun tapDisconnectsOnceConnectedAgain() {
        // Waits until connecting is over and the tunnel address is back, so the tap meets an
        // established connection.
        waitFor { host.visibleTexts().let { "已连接" in it && "正在连接" !in it } && text(R.id.tv_address_server) == "10.8.0.2" }
        click(R.id.iv_opt)
        waitFor { !MyVPNService.isRunning() && host.service == null }
    }
}
