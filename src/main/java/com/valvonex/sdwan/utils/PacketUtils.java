/*
 * Reads fields from a raw IP packet, where the version nibble of the first byte chooses IPv4 or
 * IPv6 offsets. From there it extracts the destination address, the transport protocol, and for
 * TCP or UDP the destination port. parseDestinationPort relies on parseDestinationProtocol, and
 * both depend on isIpv4. Any version other than 4 is read with IPv6 offsets.
 */
package com.valvonex.sdwan.utils;

import com.valvonex.sdwan.DebugUtils;

import java.net.Inet6Address;
import java.net.InetAddress;

public class PacketUtils {
    //1: ICMP
    //6: TCP
    //17: UDP


    public static boolean isIpv4(byte[] packet) {
        // The high nibble of byte 0 is the IP version; 0x45 gives 4 and 0x60 gives 6.
        int version = (packet[0] & 0xF0) >> 4;
        DebugUtils.log("PacketUtil", "version:" + version);
        return version == 4;
    }

    public static InetAddress parseDestinationAddress(byte[] packet) {
        if (isIpv4(packet)) {
            try {
                byte[] dest = new byte[4];
                // The IPv4 destination occupies bytes 16 to 19 of the header; a shorter array
                // throws, which the catch turns into null.
                System.arraycopy(packet, 16, dest, 0, 4);
                return InetAddress.getByAddress(dest);
            } catch (Exception e) {
                e.printStackTrace();
                DebugUtils.log("PacketUtil", "parseDestinationAddress ipv4:" + e.toString());
                return null;
            }
        } else {
            try {
                byte[] dest = new byte[16];
                // The IPv6 destination is bytes 24 to 39 of the fixed 40-byte header.
                System.arraycopy(packet, 24, dest, 0, 16);
                return Inet6Address.getByAddress(dest);
            } catch (Exception e) {
                e.printStackTrace();
                DebugUtils.log("PacketUtil", "parseDestinationAddress ipv6:" + e.toString());
                return null;
            }
        }
    }

    // 公共函数，解析并返回目标端口
    public static int parseDestinationPort(byte[] packet) {
        // The IHL is the low nibble of byte 0, counted in 32-bit words; 0x45 gives 20 bytes, so a
        // TCP or UDP destination port is read from offsets 22 and 23.
        int ipHeaderLength = 4 * (packet[0] & 0x0F);
        //ipv6固定长度40
        if (!isIpv4(packet)) { // IPv6
            ipHeaderLength = 40;
        }
        int protocol = parseDestinationProtocol(packet);
        if (protocol == 1) {
            DebugUtils.log("PacketUtil", "icmp protocol ICMP_PROTOCOL_NUMBER");
            // ICMP has no ports, so -11 marks it. Every other protocol, including the -101
            // "unsupported" result, maps to -1.
            return -11;
        } else if (protocol == 6) {
            int destinationPortOffset = ipHeaderLength + 2;
            // TCP and UDP both put the destination port at bytes 2 and 3 of their header, read
            // big-endian; bytes 0x01 0xBB give 443.
            int destinationPort = ((packet[destinationPortOffset] & 0xFF) << 8) | (packet[destinationPortOffset + 1] & 0xFF);
            DebugUtils.log("PacketUtil", "destinationPort TCP_PROTOCOL_NUMBER:" + destinationPort);
            return destinationPort;
        } else if (protocol == 17) {
            int destinationPortOffset = ipHeaderLength + 2;
            int destinationPort = ((packet[destinationPortOffset] & 0xFF) << 8) | (packet[destinationPortOffset + 1] & 0xFF);
            DebugUtils.log("PacketUtil", "destinationPort UDP_PROTOCOL_NUMBER:" + destinationPort);
            return destinationPort;
        } else { // 默认返回 -1 表示不支持的协议
            DebugUtils.log("PacketUtil", "protocol:" + protocol);
            return -1;
        }
    }

    // 公共函数，解析并返回协议
    public static int parseDestinationProtocol(byte[] packet) {
        // ipv4在第9个字节，ipv6在第6个字节
        int protocol = packet[9] & 0xFF;
        // ipv6的下一个头字段用作协议
        if (!isIpv4(packet)) {
            // Only the first next-header value is checked; if an IPv6 extension header follows the
            // fixed header, the result is -101.
            protocol = packet[6] & 0xFF;
        }
        if (protocol == 1) {
            DebugUtils.log("PacketUtil", "parseDestinationProtocol icmp protocol ICMP_PROTOCOL_NUMBER");
            return 1;
        } else if (protocol == 6) {
            DebugUtils.log("PacketUtil", "parseDestinationProtocol TCP_PROTOCOL_NUMBER");
            return 6;
        } else if (protocol == 17) {
            DebugUtils.log("PacketUtil", "parseDestinationProtocol UDP_PROTOCOL_NUMBER");
            return 17;
        } else { // 不支持的协议返回 -101
            DebugUtils.log("PacketUtil", "parseDestinationProtocol protocol:" + protocol);
            return -101;
        }
    }

}
