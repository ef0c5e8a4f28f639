/*
 * Tests whether an address string falls inside a network given as an address plus a prefix length.
 * IPv6 is handled when both strings contain ':', by comparing resolved address bytes. IPv4 is
 * handled when both contain '.', by turning the prefix into a dotted mask and comparing each octet
 * under it. Mixed or unrecognised pairs return false.
 */
package com.valvonex.sdwan.utils;

import com.valvonex.sdwan.DebugUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpMatcher {

    // 支持IPv4也支持IPv6
    public static boolean isIpInSubnet(String ipStr, String netStr, String mask) {
        DebugUtils.log("filterEspData", "isContainIp ip:" + ipStr + ";net:" + netStr + ";mask:" + mask);
        if (ipStr.contains(":") && netStr.contains(":")) {
            try {
                InetAddress ip = Inet6Address.getByName(ipStr);
                InetAddress net = Inet6Address.getByName(netStr);
                // A non-numeric mask throws NumberFormatException out of the method; only
                // UnknownHostException is caught here.
                int maskBits = Integer.parseInt(mask);

                byte[] ipBytes = ip.getAddress();
                byte[] netBytes = net.getAddress();

                // 按字节比较网络地址和掩码
                for (int i = 0; i < maskBits / 8; i++) {
                    if (ipBytes[i] != netBytes[i]) {
                        return false;
                    }
                }

                int remainingBits = maskBits % 8;
                if (remainingBits > 0) {
                    // Keeps the top remainingBits bits of the next byte; for /20, remainingBits is
                    // 4 and byte 2 is compared only in its high nibble.
                    int maskByte = 0xFF << (8 - remainingBits);
                    int ipMasked = (ipBytes[maskBits / 8] & maskByte);
                    int netMasked = (netBytes[maskBits / 8] & maskByte);

                    return ipMasked == netMasked;
                }
                return true;
            } catch (UnknownHostException e) {
                DebugUtils.log("filterEspData", "isContainIp ip UnknownHostException");
                return false;
            }
        } else if (ipStr.contains(".") && netStr.contains(".")) {
            String maskStr = prefixToMask(Integer.parseInt(mask));
            String[] ipParts = ipStr.split("\\.");
            String[] netParts = netStr.split("\\.");
            String[] maskParts = maskStr.split("\\.");

            // Iterates over the octets of ipStr, so netStr must have at least as many octets or
            // indexing throws.
            for (int i = 0; i < ipParts.length; i++) {
                int ipPart = Integer.parseInt(ipParts[i]);
                int netPart = Integer.parseInt(netParts[i]);
                int maskPart = Integer.parseInt(maskParts[i]);

                if ((ipPart & maskPart) != (netPart & maskPart)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static String prefixToMask(int prefix) {
        // 移位数为32时Java不移位，前缀0需单独处理
        int maskValue = prefix == 0 ? 0 : 0xFFFFFFFF << (32 - prefix);
        return String.format("%d.%d.%d.%d",
                (maskValue >> 24) & 0xFF,
                (maskValue >> 16) & 0xFF,
                (maskValue >> 8) & 0xFF,
                maskValue & 0xFF);
    }
}
