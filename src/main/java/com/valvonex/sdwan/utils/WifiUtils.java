/*
 * Reports the current Wi-Fi SSID. It first checks through ConnectivityManager that Wi-Fi is
 * connected and available, then reads WifiInfo from WifiManager. Surrounding quotes and angle
 * brackets are removed from the returned name.
 */
package com.valvonex.sdwan.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valvonex.sdwan.DebugUtils;

public class WifiUtils {

    public static String getCurrentWifiSsid(Context context) {
        // Returns null when Wi-Fi is not connected, so callers must handle null.
        if (!isWifiConnected(context)) {
            DebugUtils.log("WifiConfig", "wifi is can not connect!");
            return null;
        }
        WifiInfo wifiInfo = getWifiInfo(context);
        String ssid = wifiInfo.getSSID();
        // WifiInfo wraps UTF-8 names in double quotes; "\"Office\"" becomes "Office".
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.replaceAll("\"", "");
        }
        if (ssid.equals("<unknown ssid>")) {
            // The placeholder "<unknown ssid>" is returned as "unknown ssid".
            ssid = ssid.replaceAll("<", "").replaceAll(">", "");
        }
        DebugUtils.log("WifiConfig", "current wifi ssid is: " + ssid);
        return ssid;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager mWifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        if (mWifiMgr != null) {
            try {
                // Any Throwable from getConnectionInfo is swallowed, leaving null as the result.
                wifiInfo = mWifiMgr.getConnectionInfo();
            } catch (Throwable ignore) {
            }
        }
        return wifiInfo;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // All three conditions must hold; a missing NetworkInfo counts as not connected.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

}
