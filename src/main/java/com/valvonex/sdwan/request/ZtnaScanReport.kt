/*
 * Builds the body of an XML-RPC call to ssl_ztna_scan_report that describes this device.
 * structBody joins, in a fixed order, the session id, OS name, proxy state, root state, Wi-Fi SSID
 * and device model. Each construction also fills a shared list of labelled device values, which
 * getDeviceInfo exposes.
 */
package com.valvonex.sdwan.request

import com.valvonex.sdwan.App
import com.valvonex.sdwan.SdwanSettings
import com.valvonex.sdwan.utils.DeviceInfo
import java.util.ArrayList

class ZtnaScanReport : XmlRpcRequest() {
    private val reportMethod = "ssl_ztna_scan_report"

    /**
     * deviceInfo lives in the companion, so each new instance clears and refills one shared list.
     */
    init {
        deviceInfo.clear()
        deviceInfo.add(Pair("版本名称", "Android ${DeviceInfo.osVersion()}"))
        deviceInfo.add(Pair("代理状态", if (DeviceInfo.isProxyEnabled()) "开启" else "关闭"))
        deviceInfo.add(Pair("ROOT状态", if (DeviceInfo.isRooted()) "开启" else "关闭"))
        deviceInfo.add(Pair("WIFI-SSID", DeviceInfo.wifiSsid(App.getAppContext())))
        deviceInfo.add(Pair("设备型号", DeviceInfo.deviceModel()))
    }

    override val methodName: String = reportMethod

    /**
     * Each helper queries DeviceInfo again, so the sent values can differ from those captured in
     * init.
     */
    override fun structBody(): String {
        return buildSessionField() +
                buildOsNameField() +
                buildAgentField() +
                buildRootField() +
                buildWifiSsidField() +
                buildDevNameField()
    }

    /**
     * 添加agent字段
     */
    private fun buildAgentField(): String {
        // The agent field reports whether a proxy is enabled.
        val agent = if (DeviceInfo.isProxyEnabled()) "yes" else "no"
        return xmlMember("agent", stringValue(agent))
    }

    /**
     * 添加dev_name字段
     */
    private fun buildDevNameField(): String {
        val deviceModel = DeviceInfo.deviceModel()
        return xmlMember("dev_name", stringValue(deviceModel))
    }

    /**
     * 添加os_name字段
     */
    private fun buildOsNameField(): String {
        val osName = "Android ${DeviceInfo.osVersion()}"
        return xmlMember("os_name", stringValue(osName))
    }

    /**
     * 添加root字段
     */
    private fun buildRootField(): String {
        val rootState = if (DeviceInfo.isRooted()) "yes" else "no"
        return xmlMember("root", stringValue(rootState))
    }

    /**
     * 添加session字段
     */
    private fun buildSessionField(): String {
        return xmlMember("sessionid", stringValue(SdwanSettings.sessionId))
    }

    /**
     * 添加wifi_ssid字段
     */
    private fun buildWifiSsidField(): String {
        val wifiSsid = DeviceInfo.wifiSsid(App.getAppContext()) ?: ""
        // A null SSID and "unknown ssid" are both sent as an empty string.
        return xmlMember("wifi_ssid", stringValue(if (wifiSsid != "unknown ssid") wifiSsid else ""))
    }

    companion object ReportCompanion {
        private val deviceInfo = ArrayList<Pair<String, String>>()
        /**
         * Returns the live shared list, which the next construction clears and refills.
         */
        fun getDeviceInfo(): List<Pair<String, String>> {
            return deviceInfo
        }
    }
}
