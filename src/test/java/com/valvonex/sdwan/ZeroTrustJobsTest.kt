/*
 * Runs the zero-trust service type against a live gateway. Login sends a posture report and then
 * fetches the ACL, and the tunnel routes and forwards only what the ACL allows. configure puts
 * service_type 1 into the gateway's settings, and the gateway returns it with the update check and
 * each login. Packets are appended to the shadow device file. seen counts the gateway's per-packet
 * log lines, so a count that stays put means the app never sent that packet.
 */
package com.valvonex.sdwan

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sdwan.sslvpn.R
import com.valvonex.sdwan.request.ZtnaNetManager
import com.valvonex.sdwan.ui.activity.LoginActivity
import com.valvonex.sdwan.ui.activity.MainActivity
import com.valvonex.sdwan.ui.activity.MoreInfo2Activity
import com.valvonex.sdwan.ui.activity.MoreInfoAccessActivity
import com.valvonex.sdwan.ui.activity.MoreInfoActivity
import com.valvonex.sdwan.ui.activity.MoreInfoSenseActivity
import com.valvonex.sdwan.ui.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import vpn.ShadowVpnBuilder
import java.io.FileOutputStream
import java.util.Properties

class ZeroTrustJobsTest : GatewayTest() {
    override val tunnel = true

    override fun configure(settings: Properties) {
        settings["service_type"] = "1"
    }



    /** An IPv4 packet from the tunnel address: ICMP echo request, or TCP/UDP to the given port. */
    private fun packet(destination: ByteArray, protocol: Int, port: Int = 0): ByteArray {
        // With a 20-byte IPv4 header, a TCP or UDP destination port sits at bytes 22 and 23 and an
        // ICMP type at byte 20. Port 443 is written as 0x01, 0xBB.
        val packet = ByteArray(48)
        byteArrayOf(0x45, 0, 0, 48, 0, 1, 0, 0, 64, protocol.toByte()).copyInto(packet)
        byteArrayOf(10, 8, 0, 2).copyInto(packet, 12)
        destination.copyInto(packet, 16)
        if (protocol == 1) packet[20] = 8 else { packet[22] = (port shr 8).toByte(); packet[23] = port.toByte() }
        return packet
    }

    private fun send(packet: ByteArray) = FileOutputStream(ShadowVpnBuilder.device, true).use { it.write(packet) }

    /**
     * For every packet it decrypts, the gateway logs a line ending with "protocol" and the IP
     * protocol number.
     */
    private fun seen(protocol: Int) = gateway.log.count { it.endsWith("protocol $protocol") }

    private fun rows(id: Int): List<List<String>> {
        val list = host.top!!.findViewById<RecyclerView>(id)
        // Rows are read from laid-out children, so this waits until there is one child per adapter
        // item.
        waitFor { list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { i ->
            listOf(R.id.tv_address, R.id.tv_sub, R.id.tv_port, R.id.tv_protocol)
                .mapNotNull { list.getChildAt(i).findViewById<TextView>(it)?.text?.toString() }
        }
    }

    @Test
    fun loginReportsThePostureThenLoadsTheAcl() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // An SSID containing & and < must survive XML escaping in both directions to reach the
        // gateway's last report unchanged.
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Lab & <Guest>") })
        connected()
        val report = gateway.lastReport
        assertEquals(SdwanSettings.sessionId, report["sessionid"])
        assertEquals("Android " + Build.VERSION.RELEASE, report["os_name"])
        assertEquals(Build.MODEL, report["dev_name"])
        assertEquals("Lab & <Guest>", report["wifi_ssid"])
        assertEquals(3, SdwanSettings.ztnaAclResponse!!.aclList!!.size)
        assertEquals("1", SdwanSettings.nextReport)
    }

    @Test
    fun refusedReportOrAclStaysOnLogin() {
        // The gateway splits each rule at = and keeps empty parts, so this rule refuses any report
        // whose wifi_ssid is empty, as it is here with no Wi-Fi set up.
        gateway.settings["report.refuse"] = "wifi_ssid="
        saved()
        launchTo<LoginActivity>()
        login()
        waitFor { gateway.log.any { it.startsWith("posture report") } }
        host.waitUntil(1_000) { false }
        assertTrue(host.top is LoginActivity)
        gateway.settings["report.refuse"] = ""
        // An empty ACL makes the gateway answer with a fault, and the app must then stay on the
        // login screen too.
        gateway.settings["acl"] = ""
        login()
        waitFor { gateway.log.any { it.startsWith("ssl_ztna_acl_request") } }
        host.waitUntil(1_000) { false }
        assertTrue(host.top is LoginActivity)
    }

    @Test
    fun tunnelRoutesTheAclAndSendsOnlyWhatItAllows() {
        connected()
        // Routes come from the ACL: the network entry with its prefix, the host entry as a /32,
        // and each resolved address of the domain entry as a /32.
        assertEquals(listOf("10.9.0.0/24", "10.9.1.5/32", "10.9.2.7/32", "10.9.2.8/32"), ShadowVpnBuilder.routes)
        assertEquals("10.8.0.1", SdwanSettings.ztnaAclList.list.last().host)
        send(packet(byteArrayOf(10, 9, 1, 5), 1))
        waitFor { gateway.log.contains("tunnel: echo reply sent") }
        // UDP to port 80 must be dropped, because the network entry allows only TCP 80 and 443;
        // the TCP packet to port 22 below must be dropped as well.
        send(packet(byteArrayOf(10, 9, 0, 7), 17, 80))
        host.waitUntil(500) { false }
        send(packet(byteArrayOf(10, 9, 0, 7), 6, 22))
        host.waitUntil(500) { false }
        send(packet(byteArrayOf(10, 9, 0, 7), 6, 443))
        // One TCP packet seen and no UDP packet shows that the two earlier packets were dropped
        // and the TCP 443 one passed.
        waitFor { seen(6) == 1 }
        assertEquals(0, seen(17))
        send(packet(byteArrayOf(10, 9, 2, 7), 17, 53))
        waitFor { seen(17) == 1 }
    }

    @Test
    fun refreshRebuildsTheListWithTheDnsFirstAndOnlyTheFirstRoutes() {
        // Entries read host#mask#ports#protocol#addrType#addresses; this one is an IPv6 domain
        // entry for TCP 443.
        gateway.settings["acl"] = gateway.settings["acl"].toString() + ",v6.corp#32#443#1#2#fd00::5"
        connected()
        gateway.settings["acl"] = gateway.settings["acl"].toString() + ",10.20.0.0#16#0#0#1"
        ZtnaNetManager.sendReport(RuntimeEnvironment.getApplication(), true)
        waitFor { SdwanSettings.ztnaAclResponse!!.aclList!!.size == 5 && SdwanSettings.ztnaAclList.list.size == 6 }
        assertEquals(listOf("10.8.0.1", "10.9.0.0", "10.9.1.5", "10.9.2.7", "10.9.2.8", "fd00::5"), SdwanSettings.ztnaAclList.list.map { it.host })
        assertTrue(host.top is MainActivity)
    }

    @Test
    fun moreScreensShowTheAccessListAndThePosture() {
        connected()
        click(R.id.iv_setting)
        waitFor { host.top is SettingActivity }
        click(R.id.tv_more)
        waitFor { host.top is MoreInfo2Activity }
        click(R.id.tv_acl)
        waitFor { host.top is MoreInfoAccessActivity }
        val rows = rows(R.id.rv_content)
        // Port 0 shows as 1-65535 and protocol 0 as ANY. The domain entry shows by name, and the
        // DNS is appended as a /32 entry for UDP 53.
        assertEquals(
            listOf(
                listOf("10.9.0.0/24", "80,443", "TCP"), listOf("10.9.1.5/32", "1-65535", "ANY"),
                listOf("intranet.example", "53", "UDP"), listOf("10.8.0.1/32", "53", "UDP")
            ), rows
        )
        assertTrue(host.top!!.findViewById<RecyclerView>(R.id.rv_content).getChildAt(2).performClick())
        waitFor { host.top!!.supportFragmentManagerDialogText() != null }
        val lines = host.top!!.supportFragmentManagerDialogText()!!.lines()
        assertEquals("intranet.example", lines[0])
        // The dialog shows the name first, then the domain's resolved /32 addresses, which are
        // compared without regard to order.
        assertEquals(setOf("10.9.2.7/32", "10.9.2.8/32"), lines.drop(1).toSet())
        host.top!!.finish()
        waitFor { host.top is MoreInfo2Activity }
        click(R.id.tv_sense)
        waitFor { host.top is MoreInfoSenseActivity }
        val sense = rows(R.id.rv_sense_content)
        assertEquals(listOf("版本名称", "Android " + Build.VERSION.RELEASE), sense[0])
        assertEquals(listOf("代理状态", "关闭"), sense[1])
        assertEquals(5, sense.size)
    }

    private fun android.app.Activity.supportFragmentManagerDialogText(): String? =
        (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("access_detail")
            ?.view?.findViewById<TextView>(R.id.tv_addr)?.text?.toString()

    @Test
    fun allTrafficMoreScreenListsTheRoutesAndTheDns() {
        gateway.settings["service_type"] = "0"
        connected()
        click(R.id.iv_setting)
        waitFor { host.top is SettingActivity }
        click(R.id.tv_more)
        waitFor { host.top is MoreInfoActivity }
        assertEquals(
            listOf(listOf("10.8.0.0", "255.255.255.0"), listOf("192.168.77.0", "255.255.255.0"), listOf("10.8.0.1", "255.255.255.255")),
            rows(R.id.rv_content)
        )
        assertFalse(SdwanSettings.isServiceTypeOne)
    }
}
