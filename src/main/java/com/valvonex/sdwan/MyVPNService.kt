/*
 * Runs the device VPN as a foreground service. On creation it shows the notification, then on an
 * IO thread configures a VpnService.Builder from SdwanSettings (address, routes, DNS and session),
 * establishes the tunnel, and starts one worker that reads outgoing packets from the tunnel
 * descriptor and hands each one to EspTunnel. While it configures, it rebuilds
 * SdwanSettings.ztnaAclList from the DNS server and the ACL response. The static instance is set
 * in onCreate and cleared on stop, and it is what isRunning and the companion stopVpn act on.
 * Stopping goes from stopVpn(revoked) to revokeVpn, to stopSelf and onRevoke, and then to the
 * private stopVpn, which tears everything down.
 */
package com.valvonex.sdwan

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.text.TextUtils
import android.widget.Toast
import com.valvonex.sdwan.acl.ZtnaAclBean
import com.valvonex.sdwan.packet.ByteBufferPool
import com.valvonex.sdwan.packet.EspTunnel
import com.valvonex.sdwan.ui.activity.MainActivity
import com.valvonex.sdwan.utils.AppUtils
import com.valvonex.sdwan.utils.NetworkUtils
import com.valvonex.sdwan.utils.NotificationUtils
import com.sdwan.sslvpn.R
import java.io.Closeable
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MyVPNService : VpnService() {
    /**
     * One builder per service object; startVpn runs once from onCreate, so addresses and routes
     * are added to it only once.
     */
    private val builder = Builder()
    private var vpnInterface: ParcelFileDescriptor? = null
    private var running = false
    private var executor: ExecutorService? = null

    companion object {
        private var instance: MyVPNService? = null

        /**
         * True only between a successful establish and the next stop, since the instance is
         * cleared and running is reset together.
         */
        fun isRunning() = instance?.running == true

        fun stopVpn(revoked: Boolean = false) {
            val service = instance
            if (service != null) {
                // With no live service, only the notification is cancelled (unless revoked).
                service.revokeVpn(revoked)
            }
            runCatching {
                if (!revoked)
                    NotificationUtils.cancelNotification(App.getAppContext(), 1002)
            }

        }

        /** 关闭对象，ignore exception */
        fun closeAll(vararg resources: Closeable?) {
            // Null entries are skipped and only IOException is swallowed; any other exception from
            // close propagates to the caller.
            for (c in resources) try {
                c?.close()
            } catch (ignored: IOException) {
            }
        }


    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, intent, 0)
        NotificationUtils.showForegroundNotification(
            this,
            "VPN已连接",
            "",
            1002,
            pendingIntent,
            R.mipmap.ic_launcher
        )

        // startVpn returns at once; the tunnel comes up later on the IO thread.
        startVpn()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A later start of the running service (a connect from the main screen) gets its state
        // back, as startVpn gives it after the first start.
        if (running && startId > 1) MainActivity.requestVpnRunning(running)
        return super.onStartCommand(intent, flags, startId)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Inside the service this resolves to the private stopVpn; after a normal stop the
        // instance is already null, so this check prevents a second teardown.
        if (isRunning()) {
            stopVpn()
        }

        // The toast is posted to the UI thread and reads revoked at the moment it runs, so a stop
        // flagged as revoked shows no toast.
        AppUtils.runOnUI {
            // 尝试显示toast
            runCatching {
                if (!revoked) {
                    Toast.makeText(App.getAppContext(), "VPN服务已经停止。", Toast.LENGTH_LONG)
                        .show()
                }
            }
        }

    }

    /**
     * Stores the flag before stopping so that onDestroy and the private stopVpn can read it;
     * onRevoke is called directly to tear down at once instead of waiting for destroy.
     */
    private fun revokeVpn(revoked: Boolean) {
        this.revoked = revoked
        stopSelf()
        onRevoke()
    }

    /**
     * Set only by revokeVpn; a revoke coming from the system leaves it at its previous value,
     * false by default.
     */
    private var revoked: Boolean = false

    /**
     * Reached both from the system and from revokeVpn; here stopVpn() binds to the private member,
     * not the companion one.
     */
    override fun onRevoke() {
        super.onRevoke()
        stopVpn()
    }

    private fun stopVpn() {
        // Clearing the instance first makes isRunning false and turns later companion stopVpn
        // calls into notification-only calls, so teardown does not run twice.
        instance = null
        running = false
        // Then MainActivity is told the VPN is down. Each later step is wrapped in runCatching, so
        // one failure does not skip the others.
        EspTunnel.shutdownExecutors()
        MainActivity.requestVpnRunning(running)
        runCatching {
            stopForeground(true)
        }

        runCatching {
            vpnInterface?.close()
        }

        runCatching {
            executor?.shutdownNow()
        }
        runCatching {
            if (!revoked) {
                NotificationUtils.cancelNotification(this, 1002)
            }
        }

        // Closes the descriptor again through closeAll and clears the pooled buffers.
        runCatching { closeVpnResources() }

        DebugUtils.log("VPNService", "Stopped")
    }


    private fun closeVpnResources() {
        closeAll(vpnInterface)
        ByteBufferPool.clearAll()
    }


    fun getBuilder(): Builder {

        return builder

    }

    private fun startVpn() {

        DebugUtils.log("check_address", " startVPN===>>")
        // Cleared on the calling thread before the IO work, so the list holds only entries from
        // this configuration: ACL and ZTNA entries first (service type one), then the DNS entry.
        SdwanSettings.ztnaAclList.list.clear()
        AppUtils.runOnIO {
            SdwanSettings.networkConfig?.let { config ->

                DebugUtils.log("check_address", "  Config.networkConfig: ${SdwanSettings.networkConfig}")

                getBuilder().addAddress(
                    NetworkUtils.normalizeIpAddress(config.address),
                    NetworkUtils.getPrefixLength(config.address, config.sub)
                )

                DebugUtils.log(
                    "check_address",
                    "addAddress: ${NetworkUtils.normalizeIpAddress(config.address)}"
                )

                // Service type one takes its routes from the ACL response, and none are added if
                // that response is null; other types use the routes in networkConfig.
                if (SdwanSettings.isServiceTypeOne) {
                    addAclRoutes()
                    addZtnaRoutes()
                } else SdwanSettings.networkConfig?.routes?.run {
                    forEach {
                        //设置转发路由，就是走vpn流量的ip
                        getBuilder().addRoute(
                            NetworkUtils.normalizeIpAddress(it.address),
                            NetworkUtils.getPrefixLength(it.address, it.sub)
                        )
                    }
                }


                // With no address or route of a family set, Android blocks that family; allowing
                // both lets such traffic bypass the tunnel instead.
                getBuilder().allowFamily(OsConstants.AF_INET)// 设置SA族为ipv4
                getBuilder().allowFamily(OsConstants.AF_INET6)// 设置SA族为ipv6

                // 设置DNS

                if (TextUtils.isEmpty(config.dns) || config.dns == "0" || config.dns == ":") {

                } else {
                    // An empty DNS value, "0" or ":" skips this block; otherwise the server is
                    // added and also recorded as a host ACL entry on port 53.
                    val dnsIp = NetworkUtils.normalizeIpAddress(config.dns)
                    // IPv6 地址用 128，IPv4 地址用 32
                    val prefixLength = if (dnsIp.contains(":")) 128 else 32
                    DebugUtils.log("check_address", "add dns: $dnsIp; prefixLen: $prefixLength")
                    getBuilder().addDnsServer(dnsIp)
                    SdwanSettings.ztnaAclList.list.add(
                        ZtnaAclBean(
                            host = dnsIp,
                            mask = prefixLength.toString(),
                            port = arrayOf("53"),  // DNS 默认端口
                            protocal = "2",
                            addrType = "0"
                        )
                    )
                }


                // The session label comes from sessionIdOrEmpty, so it is never null.
                getBuilder().setSession(SdwanSettings.sessionIdOrEmpty)
                DebugUtils.log("check_address", "SessionId: ${SdwanSettings.sessionIdOrEmpty}")
                // 不使用隧道的Application
                getBuilder().addDisallowedApplication(packageName)

                // establish() returns null when the app is not prepared or the VPN was revoked:
                // then the service stops instead of reporting a connection.
                vpnInterface = getBuilder().establish()
                // The companion stopVpn is called explicitly here; the instance is set, so it goes
                // through revokeVpn(false), and running stays false.
                val vpnFileDescriptor = vpnInterface?.fileDescriptor ?: return@let MyVPNService.stopVpn()
                DebugUtils.log("VPNService", "Start")
                // running turns true and byte totals are reset before MainActivity is told the
                // tunnel is up.
                running = true
                SdwanSettings.resetByteCountTotals()
                MainActivity.requestVpnRunning(running)

                // A single-thread pool runs the pump; shutdownNow during stop interrupts it, which
                // ends its loop.
                executor = Executors.newFixedThreadPool(1)
                executor?.submit(
                    PacketPump(
                        vpnFileDescriptor,
                        this
                    )
                )

            }
        }
    }

    private fun addZtnaRoutes() {
        SdwanSettings.run {
            ztnaAclResponse?.let {
                DebugUtils.log("check_address", "  Config.ztnaAcl: $ztnaAclResponse")
                it.aclList?.forEach { acl ->
                    if (acl.addrType.equals("2")) {

                        DebugUtils.log("DnsResolver", "DnsResolver domain:${acl.address}")
                        DebugUtils.log("DnsResolver", "DnsResolver ipList:${acl.ipList}")
                        acl.ipList?.forEach {
                            var mask = 32
                            if (!it.contains(":")) {

                                DebugUtils.log("DnsResolver", "DnsResolver ipv4:$it")
                            } else {
                                mask = 128
                                DebugUtils.log("DnsResolver", "DnsResolver ipv6:$it")
                            }
                            builder.addRoute(it, mask)
                            ztnaAclList.list.add(ZtnaAclBean(it, mask.toString(), acl.port, acl.protocal, acl.addrType, acl.address))
                        }
                        DebugUtils.log("DnsResolver", "DnsResolver ip:${acl.ipList}")
                    }
                }
            }
        }

    }

    /**
     * Handles every entry whose addrType is not "2"; a mask that is not an integer makes toInt
     * throw NumberFormatException.
     */
    fun addAclRoutes() {
        val allAclRouter: MutableList<String> = ArrayList()


        SdwanSettings.ztnaAclResponse?.let {
            DebugUtils.log("check_address", "  Config.ztnaAcl: ${SdwanSettings.ztnaAclResponse}")
            it.aclList?.forEach { acl ->
                if (!acl.addrType.equals("2")) {
                    DebugUtils.log("check_address", "  Config.acl: $acl")
                    val networkAddress = NetworkUtils.getNetworkAddress(acl.address, acl.mask.toInt())
                    DebugUtils.log("check_address", "updateRoutes: $networkAddress")
                    // Routes are kept unique by the network address string alone, so a second
                    // entry with the same network string adds no route even if its mask differs;
                    // the first entry's mask wins.
                    if (!allAclRouter.contains(networkAddress)) {
                        allAclRouter.add(networkAddress)
                        builder.addRoute(networkAddress, acl.mask.toInt())
                        DebugUtils.log("check_address", "addRoute: $networkAddress, mask: ${acl.mask.toInt()}")

                    }
                    // The entry is recorded even when its route was a duplicate, using the
                    // original address and mask rather than the network address.
                    SdwanSettings.ztnaAclList.list.add(
                        ZtnaAclBean(
                            acl.address,
                            acl.mask,
                            acl.port,
                            acl.protocal,
                            acl.addrType
                        )
                    )
                    DebugUtils.log("check_address", "end updateRoutes: $networkAddress, mask: ${acl.mask.toInt()}")


                }
            }
        }

    }


    /**
     * A nested class, not inner, so stopVpn and closeAll here resolve to the companion members.
     */
    private class PacketPump(
        private val vpnFileDescriptor: FileDescriptor,
        private val vpnService: VpnService
    ) : Runnable {

        override fun run() {
            val inputStream = FileInputStream(vpnFileDescriptor)
            val outputStream = FileOutputStream(vpnFileDescriptor)
            val vpnOutput = outputStream.channel

            val tunnel = EspTunnel(
                vpnOutput,
                vpnService
            )
            // hasData starts true so the first pass allocates a 1500-byte buffer; after an empty
            // read, the same buffer is reused.
            var hasData = true
            var buf: ByteArray? = null
            try {
                while (!Thread.interrupted()) {
                    // 上一轮读到数据时才换新的缓冲区
                    if (hasData) buf = ByteArray(1500)

                    val bytesRead = inputStream.read(buf!!)
                    // Only the bytes read are copied into an exact-size array; for example, a
                    // 60-byte read yields a 60-byte packet for EspTunnel.sendPacket.
                    if (bytesRead > 0) {
                        val packet = ByteArray(bytesRead)
                        buf.copyInto(packet, 0, 0, bytesRead)
                        tunnel.sendPacket(packet)
                        hasData = true
                    } else {
                        // A read of zero or less counts as no data, and the thread sleeps 10 ms
                        // before polling again.
                        hasData = false
                    }

                    if (!hasData) Thread.sleep(10)
                }
            } catch (e: Throwable) {
                // Any Throwable ends the loop and calls the companion stopVpn(false), including
                // the InterruptedException from sleep after shutdownNow.
                stopVpn()
            } finally {
                // The input stream and the output channel are closed whether the loop ended
                // normally or by an exception.
                closeAll(inputStream, vpnOutput)
            }
        }
    }
}
