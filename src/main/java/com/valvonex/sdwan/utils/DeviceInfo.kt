/*
 * Gathers the posture report's device fields, each through one helper or Build, and keeps no state
 * itself.
 */
package com.valvonex.sdwan.utils

import android.content.Context
import android.os.Build

/**
 * The device values that the posture report sends.
 */
object DeviceInfo {
    fun osVersion(): String = Build.VERSION.RELEASE

    fun isProxyEnabled(): Boolean = ProxyUtils.isProxyConfigured()

    fun isRooted(): Boolean = RootUtils.hasRootAccess()

    /**
     * Empty when Wi-Fi is not connected.
     */
    fun wifiSsid(context: Context): String = WifiUtils.getCurrentWifiSsid(context) ?: ""

    fun deviceModel(): String = DeviceNameUtils.getDeviceName()
}
