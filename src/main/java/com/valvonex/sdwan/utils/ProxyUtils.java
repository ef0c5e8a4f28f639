/*
 * Checks the JVM http.proxyHost and http.proxyPort properties. When both are set, it records a
 * text summary in proxyInfo.
 */
package com.valvonex.sdwan.utils;

import android.text.TextUtils;

public class ProxyUtils {
    /**
     * Holds the last successful summary; a false result leaves it unchanged.
     */
    private static String proxyInfo = "";

    // 判断是否有代理
    protected static boolean isProxyConfigured() {
        String proxyAddress = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        // A non-numeric port throws NumberFormatException; a missing port becomes -1, which counts
        // as not configured.
        int proxyPortInt = Integer.parseInt(proxyPort != null ? proxyPort : "-1");

        // 检查代理是否配置，并存储代理信息
        if (!TextUtils.isEmpty(proxyAddress) && proxyPortInt != -1) {
            proxyInfo = "proxyAddress = " + proxyAddress + ", proxyPort = " + proxyPortInt;
            return true;
        }
        return false;
    }
}
