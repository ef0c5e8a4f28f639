/*
 * Finds a display name for the device. getDeviceName upper-cases the manufacturer and sends known
 * brands to a helper. Each helper reads vendor system properties in a fixed order and returns the
 * first non-empty one. If none is set, the helper falls back to Build.MODEL, which is also what
 * getDeviceName returns for any other brand. Properties are read through reflection, and a failed
 * lookup gives null, so the next fallback is tried.
 */
package com.valvonex.sdwan.utils;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceNameUtils {

    // 华为手机和荣耀手机
    private static String getHuaweiMarketName() {
        String marketName = getSystemProperty("ro.config.marketing_name");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        return getBuildModel();
    }

    /**
     * Reads a single vendor property; if it is empty or cannot be read, this falls back to the
     * build model like the other helpers.
     */
    private static String getOppoMarketName() {
        String marketName = getSystemProperty("ro.vendor.oplus.market.name");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        return getBuildModel();
    }


    // 真我系列手机
    private static String getRealmeMarketName() {
        // The two property names are tried in order, and the first non-empty one wins.
        String marketName = getSystemProperty("ro.oppo.market.enname");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        marketName = getSystemProperty("ro.vendor.oplus.market.enname");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        return getBuildModel();
    }

    // vivo和iQOO系列手机
    private static String getVivoMarketName() {
        String marketName = getSystemProperty("ro.vendor.vivo.market.name");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        marketName = getSystemProperty("ro.vivo.market.name");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        return getBuildModel();
    }

    // 小米和红米手机
    private static String getXiaomiMarketName() {
        // Three marketing-name properties are checked in turn (generic, then odm, then vendor), so
        // the generic one takes priority when several are set.
        String marketName = getSystemProperty("ro.product.marketname");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        marketName = getSystemProperty("ro.product.odm.marketname");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        marketName = getSystemProperty("ro.product.vendor.marketname");
        if (!TextUtils.isEmpty(marketName)) {
            return marketName;
        }
        return getBuildModel();
    }

    // 如果都不行，走这里
    private static String getBuildModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        // Upper-casing lets "Xiaomi", "xiaomi" and "XIAOMI" all reach the same case label.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        switch (manufacturer) {
            case "HUAWEI":
            case "HONOR":
                return getHuaweiMarketName();
            case "XIAOMI":
                return getXiaomiMarketName();
            case "OPPO":
                return getOppoMarketName();
            case "REALME":
                return getRealmeMarketName();
            case "VIVO":
            case "IQOO":
                return getVivoMarketName();
            default:
                return getBuildModel();
        }
    }


    // 获取系统属性的方法
    private static String getSystemProperty(String propertyName) {
        String property = null;
        try {
            // SystemProperties is not part of the public SDK, so get(String) is looked up and
            // invoked by reflection as a static call with a null receiver.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
            property = (String) getMethod.invoke(null, propertyName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return property;
    }

}
