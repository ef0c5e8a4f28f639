/*
 * Static helpers for a VPN client. They find the device's own IPv4 or IPv6 address and turn stored
 * subnet values into prefix lengths and network addresses. They also turn integer-encoded IPv4
 * strings into dotted form and format byte counts for display, and they open URLs and give a
 * device description. Address-family choice throughout rests on isIpv6Address. A null or
 * colon-containing string counts as IPv6, so missing values fall to the IPv6 branch. Every member
 * sits in the companion object, and the private constructor blocks instances.
 */
package com.valvonex.sdwan.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.valvonex.sdwan.App
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.SdwanSettings
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.text.DecimalFormat

class NetworkUtils private constructor() {
    companion object{
        /**
         * Built once when the companion initialises, so App.getAppContext() must already be usable
         * at first access. Fields are joined with '#': maker and model, Android release, then the
         * client version name.
         */
        private val deviceInfo = (Build.MANUFACTURER + " " + Build.MODEL + "#Android " + Build.VERSION.RELEASE
                + "#Android_VPNClient_" + App.getAppContext()
            .packageManager.getPackageInfo(App.getAppContext().packageName, 0).versionName)

        fun getLocalIpAddress(): String? {
            val networkConfig = SdwanSettings.networkConfig

            // A null configured address counts as IPv6 here, because isIpv6Address returns true
            // for null.
            return if (isIpv6Address(networkConfig?.address))
                getLocalIpv6Address()
            else
                getLocalIpv4Address()
        }

        fun getLocalIpv4Address(): String? {
            try {
                // Interfaces are scanned in enumeration order. The first non-loopback,
                // non-link-local IPv4 address found is returned. Any failure, including
                // enumeration errors, falls through to null.
                for (ni in NetworkInterface.getNetworkInterfaces()?.toList() ?: return null) {
                    ni.inetAddresses?.toList()
                        ?.firstOrNull { !it.isLinkLocalAddress && !it.isLoopbackAddress && it is Inet4Address }
                        ?.let { addr -> return addr.hostAddress }
                }
            }catch (e :Throwable){
                e.printStackTrace()
            }
            return null
        }

        fun getLocalIpv6Address(): String? {
            try {
                // Same scan as getLocalIpv4Address but for Inet6Address. A link-local fe80::
                // address is skipped, so only wider-scope IPv6 addresses can be returned.
                for (ni in NetworkInterface.getNetworkInterfaces()?.toList() ?: return null) {
                    ni.inetAddresses?.toList()
                        ?.firstOrNull { !it.isLinkLocalAddress && !it.isLoopbackAddress && it is Inet6Address }
                        ?.let { addr -> return addr.hostAddress }
                }
            }catch (e :Throwable){
                e.printStackTrace()
            }

            return null
        }

        /**
         * 获取子网掩码的前缀长度
         */
        fun getPrefixLength(ip:String?, subnet:String?): Int{
            // For IPv6 (or a null ip), the subnet string is the prefix length itself, defaulting
            // to 64 when absent or not numeric. For IPv4 it is a numeric mask whose set bits are
            // counted, defaulting to 24. For example, "4294967040" (0xFFFFFF00) gives 24.
            return if (ip == null || ip.contains(":")){
                val ipLong6 = subnet?.toLongOrNull() ?: return 64
                DebugUtils.log("check_address","ipLong6: $ipLong6")
                if (ipLong6 == 0L) 0
                else ipLong6.toInt().apply { DebugUtils.log("check_address","prefixLength: $this") }

            }else {
                val ipLong4 = subnet?.toLongOrNull() ?: return 24
                DebugUtils.log("check_address","ipLong4: $ipLong4")
                when (ipLong4) {
                    0L -> 0
                    else -> countMaskBits(ipLong4).apply { DebugUtils.log("check_address","prefixLength: $this") }
                }
            }

        }

        /**
         * Count bits in a mask.
         */
        private fun countMaskBits(mask: Long): Int {
            // Counts set bits only, so the result does not depend on the mask's byte order; a
            // non-contiguous mask still yields its bit total.
            return java.lang.Long.bitCount(mask)
        }


        fun getNetworkAddress(ip: String, cidr:Int):String{
            var networkAddress = ""
            try {
                val address = InetAddress.getByName(ip).address

                //仅保留地址的前 cidr 位
                val networkBits = ByteArray(address.size)
                for (i in 0 until cidr) {
                    val byteIndex = i / 8
                    val bitIndex = i % 8
                    // Infix operators evaluate left to right, so this is ((1 shl (7 - bitIndex))
                    // and addressByte) or existingBits. It keeps one bit of the source byte per
                    // iteration.
                    networkBits[byteIndex] = (1 shl 7 - bitIndex and address[byteIndex].toInt() or networkBits[byteIndex].toInt()).toByte()
                }

                networkAddress = InetAddress.getByAddress(networkBits).hostAddress
                DebugUtils.log("convertIpToRouteWithMask", "Network address: $networkAddress")
                return networkAddress
            }catch (e:Exception){
                e.printStackTrace()
                DebugUtils.log("convertIpToRouteWithMask", "exception: $e")
            }
            return networkAddress


        }



        fun formatBytes(bytesCount: Long): String {
            val df = DecimalFormat("###.0")
            var displayBandwidth: String
            // Units step by 1024 and a unit is used only when the value is strictly above 1. For
            // example, 1536 bytes gives 1.5 KB, and exactly 1048576 bytes stays in KB as "1024".
            // getSizeUnit uses the same thresholds, so the two must change together.
            var switchUnit = 1.0 * bytesCount / 1024 / 1024
            if (switchUnit > 1) {
                displayBandwidth = df.format(switchUnit)
            } else {
                switchUnit = 1.0 * bytesCount / 1024
                if (switchUnit > 1) {
                    displayBandwidth = df.format(switchUnit)
                } else {
                    displayBandwidth = bytesCount.toString()
                }
            }
            //去除小数末尾的0和多余的小数点
            while (displayBandwidth.length > 1 && displayBandwidth.contains(".")
                && (displayBandwidth.endsWith("0") || displayBandwidth.endsWith("."))) {
                val isPoint = displayBandwidth.endsWith(".")
                displayBandwidth = displayBandwidth.substring(0, displayBandwidth.length - 1)
                if (isPoint) break
            }
            return displayBandwidth
        }

        fun getSizeUnit(bytesCount:Long): String? {
            val switchUnit = 1.0 * bytesCount / 1024 / 1024
            // Returns the unit label matching the number from formatBytes for the same count.
            var displayUnit  = if (switchUnit > 1) {
                "MB"
            } else {
                val switchUnit = 1.0 * bytesCount / 1024
                if (switchUnit > 1) {
                    "KB"
                } else {
                    "B"
                }
            }
            return displayUnit
        }

        fun normalizeIpAddress(ip: String?): String {
            var retAddr: String? = ip
            DebugUtils.log("check_address","ip: $retAddr")

            // A non-IPv6 string is treated as an integer-encoded IPv4 address. An IPv6 string
            // passes through unchanged, and null becomes the all-zero IPv6 form.
            retAddr =
                if (!isIpv6Address(ip)) {
                    normalizeIpv4(retAddr)
                } else {
                    DebugUtils.log("check_address", "ipv6Addr is Inet6Address")
                    retAddr ?: "0:0:0:0:0:0:0:0"
                }
            DebugUtils.log("check_address","retAddr: $retAddr")
            return retAddr
        }

        private fun normalizeIpv4(ip: String?): String {
            if (ip != null) {
                val ipLong = ip.toLongOrNull()
                if (ipLong != null) {
                    return longToIpv4(ipLong)
                }
            }
            // Null or non-numeric input yields the all-zero IPv4 address.
            return "0.0.0.0"
        }

        private fun longToIpv4(longIp: Long): String {
            // The lowest byte becomes the first octet. For example, 16885952 (0x0101A8C0) gives
            // 192.168.1.1.
            return ((longIp) and 0xFF).toString() +
                    "." + (longIp shr 8 and 0xFF) +
                    "." + (longIp shr 16 and 0xFF) +
                    "." + (longIp shr 24 and 0xFF)
        }

        fun isIpv6Address(ip: String?): Boolean {
            // This is only a colon test, not a parse.
            return ip?.contains(":") ?: true
        }

        fun openUrl(url:String) {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(url)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // NEW_TASK is needed because the application context, not an Activity, starts the
            // browser.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setData(uri)
            App.getAppContext().startActivity(intent)
        }

        fun getDeviceInfo(): String {
            return NetworkUtils.deviceInfo
        }
    }
}
