/*
 * Runs the ZTNA report-then-ACL cycle and turns the fetched ACL into route entries in
 * SdwanSettings.ztnaAclList. sendReport sends a ZtnaScanReport and stores the returned next_report
 * value. Only a successful report leads on to requestAcl, which stores the ACL and re-arms the
 * timer for another report. On the first load, which is not a refresh, the cached routes are
 * recorded and MainActivity is started. On a refresh, the entry list is rebuilt through
 * addServerRoute and then updateRoutes. The shared state is the single Timer, aclResponse and
 * addedRoutes.
 */
package com.valvonex.sdwan.request

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.valvonex.sdwan.App
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.acl.ZtnaAclBean
import com.valvonex.sdwan.http.ApiClient
import com.valvonex.sdwan.res.ZtnaAclResponse
import com.valvonex.sdwan.res.ZtnaReportResponse
import com.valvonex.sdwan.ui.activity.MainActivity
import com.valvonex.sdwan.utils.NetworkUtils
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

object ZtnaNetManager {
    /**
     * A new Timer replaces this one on every schedule, since a cancelled java.util.Timer accepts
     * no more tasks; keeping one field means at most one report is pending.
     */
    private var timer: Timer = Timer()
    /**
     * Set only after a successful first-load ACL fetch; addCachedRoutes reads its routes from
     * here.
     */
    var aclResponse: ZtnaAclResponse? = null
    /**
     * Holds route strings of the form "network/mask" without duplicates, filled only by
     * addCachedRoutes; updateRoutes uses it as a filter.
     */
    private val addedRoutes = ArrayList<String>()
    fun scheduleReport(ctx: Context, isRefresh: Boolean) {
        // Cancelling first drops any pending report, even when the code below arms nothing.
        timer.cancel()
        timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                DebugUtils.log("ZtnaNetManager", "run: TimerTask")
                sendReport(ctx, isRefresh)
            }
        }
        val nextReportStr: String? = SdwanSettings.nextReport
        // A null setting counts as "0"; a non-numeric one makes parseInt throw
        // NumberFormatException.
        val nextReport = Integer.parseInt(nextReportStr ?: "0")
        // With zero, the old timer is already cancelled and nothing is armed, so reporting stops
        // until sendReport is called again.
        if (nextReport == 0) return
        else {
            // next_report 乘以报告间隔得到延迟
            val delay: Long = nextReport * getReportInterval()
            DebugUtils.log("ZtnaNetManager", "run: TimerTask nextReport;$nextReport")
            timer.schedule(timerTask, delay);
        }
    }

    fun sendReport(atyCtx: Context, isRefresh: Boolean = false) {
        requestReport(atyCtx, isRefresh)
    }

    /**
     * Appends to ztnaAclList without clearing it, so the caller clears the list first, as
     * requestAcl does on a refresh.
     */
    fun updateRoutes() {
        val ztnaAclResponse = SdwanSettings.ztnaAclResponse
        if (ztnaAclResponse != null) {
            DebugUtils.log("ztna_manager", "  Config.ztnaAcl: " + SdwanSettings.ztnaAclResponse)
            ztnaAclResponse.aclList?.forEach { acl ->
                // addrType 为 "2" 时为域名
                if (acl.addrType != "2") {
                    DebugUtils.log("ztna_manager", "  Config.acl: $acl")
                    val networkAddress =
                        NetworkUtils.getNetworkAddress(acl.address, acl.mask.toInt())
                    DebugUtils.log("ztna_manager", "updateRoutes: $networkAddress")
                    // 下发acl信息
                    val ipRouter = "$networkAddress/${acl.mask}"
                    // An entry is added only when addCachedRoutes already recorded the same
                    // "network/mask" string from the ACL cached at first load.
                    if (addedRoutes.contains(ipRouter)) {
                        DebugUtils.log("ztna_manager", "ip add data: $ipRouter")
                        SdwanSettings.ztnaAclList.list.add(
                            ZtnaAclBean(
                                acl.address,
                                acl.mask,
                                acl.port,
                                acl.protocal,
                                acl.addrType
                            )
                        )
                    }
                    DebugUtils.log(
                        "ztna_manager",
                        "end updateRoutes: $networkAddress, mask: ${acl.mask.toInt()}"
                    )
                } else {
                    DebugUtils.log(
                        "ztna_manager",
                        "resolveDomain domain:${acl.address}; ipList:${acl.ipList}"
                    )
                    val ipList = acl.ipList
                    ipList?.forEach { ipAddress ->
                        // 下发acl信息
                        val mask = if (ipAddress.contains(":")) {
                            DebugUtils.log("ztna_manager", "resolveDomain ipv6:$ipAddress")
                            128
                        } else {
                            DebugUtils.log("ztna_manager", "resolveDomain ipv4:$ipAddress")
                            32
                        }
                        val ipRouter = "${ipAddress}/${mask}"
                        if (addedRoutes.contains(ipRouter)) {
                            // Resolved-IP entries also carry the domain name as an extra argument,
                            // which IP-range entries do not.
                            SdwanSettings.ztnaAclList.list.add(
                                ZtnaAclBean(
                                    ipAddress,
                                    mask.toString(),
                                    acl.port,
                                    acl.protocal,
                                    acl.addrType,
                                    acl.address
                                )
                            )
                            DebugUtils.log("ztna_manager", "domain add data: $ipRouter")
                        }
                    }
                    DebugUtils.log("ztna_manager", "resolveDomain ip:$ipList")
                }
            }
        }
    }

    /**
     * Adds a port-53 entry for the primary DNS server from networkConfig. Empty, "0" and ":"
     * values are skipped, and so is everything when networkConfig is null.
     */
    private fun addServerRoute() {
        // 添加主dns到路由表
        SdwanSettings.networkConfig?.let { net ->
            var network = ""
            val primaryDns = net.dns
            if (!TextUtils.isEmpty(primaryDns) && primaryDns != "0" && primaryDns != ":") {
                val dnsNorml = NetworkUtils.normalizeIpAddress(primaryDns)
                if (dnsNorml.contains(":")) {
                    network = "ipv6"
                } else {
                    network = "ipv4"
                }
                val mask = if ("ipv6" == network) "128" else "32"
                val ztnaAclBean = ZtnaAclBean(
                    dnsNorml,
                    mask,
                    arrayOf<String>("53"),
                    "2", "0"
                )
                SdwanSettings.ztnaAclList.list.add(ztnaAclBean)
            }
        }
    }

    /**
     * Builds addedRoutes from aclResponse with the same string format updateRoutes uses, so that
     * updateRoutes can match entries with contains.
     */
    private fun addCachedRoutes() {
        aclResponse?.let {
            it.aclList?.forEach {
                // 获取地址（IP网段或域名）
                if (it.addrType != "2") {
                    // IP地址路由
                    var route = NetworkUtils.getNetworkAddress(it.address, it.mask.toInt())
                    route += "/" + it.mask
                    if (!addedRoutes.contains(route)) {
                        addedRoutes.add(route)
                        DebugUtils.log("setPreAcl", "addRoute: $route")
                    }
                } else {
                    // 添加域名对应IP的路由
                    it.ipList?.forEach { ip ->
                        var route = ip
                        route += "/" + if (route.contains(":")) {
                            128
                        } else {
                            32
                        }
                        if (!addedRoutes.contains(route)) {
                            addedRoutes.add(route)
                            DebugUtils.log("setPreAcl", "addDomainRoute: $route")
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the fetched ACL and re-arms reporting. It then branches on isRefresh, either to
     * first-load navigation or to rebuilding the entry list.
     */
    private fun requestAcl(context: Context, isRefresh: Boolean) {
        ApiClient.getInstance().sendRequest(
            ZtnaAclRequest(),
            ZtnaAclResponse::class.java,
            { response ->
                DebugUtils.log("ZtnaNetManager", "getAcl: rep: $response")
                response.let {
                    // A failed response keeps the stored ACL. A failed refresh, like a network
                    // failure below, schedules the next report, so reporting goes on.
                    if (!response.isSuccess) {
                        if (isRefresh) scheduleReport(context, true)
                        return@sendRequest
                    }
                    DebugUtils.log("ZtnaNetManager", "getAcl: it: $it")
                    // 存储acl信息
                    SdwanSettings.ztnaAclResponse = it
                    // 已经刷新acl后取消定时器，设置下次时间
                    val appContext = App.getAppContext()
                    // The timer is re-armed with the application context, not the one passed in.
                    scheduleReport(appContext, true)

                    // First load: cache the ACL, record its routes, then leave the calling screen
                    // for MainActivity.
                    if (!isRefresh) {
                        aclResponse = SdwanSettings.ztnaAclResponse
                        addCachedRoutes()
                        // 启动MainActivity
                        context.let {
                            val intent: Intent = Intent(it, MainActivity::class.java)
                            // The cast requires an Activity here; any other Context throws
                            // ClassCastException.
                            it.startActivity(intent)
                            (it as Activity).finish()
                        }
                    } else {
                        // Clearing first leaves only the DNS entry and the current matches, with
                        // no entries from the previous refresh.
                        SdwanSettings.ztnaAclList.list.clear()
                        // 添加主dns到路由表
                        addServerRoute()
                        // 更新路由
                        updateRoutes()
                    }
                }
            },
            { if (isRefresh) scheduleReport(context, true) }
        )
    }

    /**
     * Entry point of each cycle, used by sendReport and therefore by every timer task.
     */
    private fun requestReport(context: Context, isRefresh: Boolean) {
        ApiClient.getInstance().sendRequest(
            ZtnaScanReport(),
            ZtnaReportResponse::class.java,
            { response ->
                DebugUtils.log("ZtnaNetManager", "run: TimerTask reportSense: rep: $response")
                response.let {
                    // next_report is saved before the success check, so even a failed report sets
                    // the next delay. A failed refresh, or a network failure, schedules the next
                    // report with it, so reporting goes on.
                    SdwanSettings.nextReport = it.next_report

                    if (!response.isSuccess) {
                        if (isRefresh) scheduleReport(context, true)
                        return@sendRequest
                    }
                    // Passes isRefresh through, so the ACL step chooses between first-load and
                    // refresh handling.
                    requestAcl(context, isRefresh)
                }
            },
            { if (isRefresh) scheduleReport(context, true) }
        )
    }

    private fun getReportInterval(): Long {
        // 一小时（毫秒）
        return 60 * 60 * 1000L
    }
}
