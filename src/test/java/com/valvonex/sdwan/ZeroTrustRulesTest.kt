/*
 * Unit checks of the zero-trust building blocks: parsing of #-separated ACL entries, how
 * ZtnaAccessManager merges entries and labels them, prefix matching in IpMatcher for IPv4 and
 * IPv6, and reading destination, protocol and port from raw IP headers in PacketUtils.
 */
package com.valvonex.sdwan

import com.valvonex.sdwan.acl.ZtnaAccessManager
import com.valvonex.sdwan.acl.ZtnaAccessManager.ZtnaAccessBean
import com.valvonex.sdwan.res.AclBean
import com.valvonex.sdwan.utils.IpMatcher
import com.valvonex.sdwan.utils.PacketUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ZeroTrustRulesTest {
    @Test
    fun aclEntriesParse() {
        // Fields are address#mask#ports#protocol#addrType, with an optional sixth field of
        // addresses; the ports are split at commas.
        val network = AclBean("10.9.0.0#24#80,443#1#1")
        assertEquals("10.9.0.0", network.address)
        assertArrayEquals(arrayOf("80", "443"), network.port)
        assertNull(network.ipList)
        // Addresses are read only for addrType 2, a domain; a sixth field on a network entry still
        // leaves ipList null.
        assertNull(AclBean("10.9.0.0#24#0#0#1#10.1.1.1").ipList)
        assertArrayEquals(arrayOf("10.9.2.7", "10.9.2.8"), AclBean("a.example#32#53#2#2#10.9.2.7,10.9.2.8").ipList)
        // Fewer than five fields throws instead of giving a partial entry.
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { AclBean("10.9.0.0#24#80#1") }
    }

    @Test
    fun accessEntriesMergeWithTheirTexts() {
        val manager = ZtnaAccessManager(CopyOnWriteArrayList())
        manager.addOrMerge(ZtnaAccessBean(host = "10.9.0.0", mask = "24", port = arrayOf("80"), protocal = "1", addrType = "1"))
        // Entries with the same host, mask and protocol merge their ports: 80, then 443 and 80,
        // gives 80,443 without the duplicate. A different protocol, as in the next entry, makes an
        // entry of its own.
        manager.addOrMerge(ZtnaAccessBean(host = "10.9.0.0", mask = "24", port = arrayOf("443", "80"), protocal = "1", addrType = "1"))
        manager.addOrMerge(ZtnaAccessBean(host = "10.9.0.0", mask = "24", port = arrayOf("53"), protocal = "2", addrType = "1"))
        // Domain entries with the same name merge into one entry that holds both resolved
        // addresses.
        manager.addOrMerge(ZtnaAccessBean("a.example", "10.9.2.7", mask = "32", port = arrayOf("0"), protocal = "0", addrType = "2"))
        manager.addOrMerge(ZtnaAccessBean("a.example", "10.9.2.8", mask = "32", port = arrayOf("0"), protocal = "0", addrType = "2"))
        assertEquals(3, manager.list.size)
        assertEquals("80,443", manager.list[0].getPortRange())
        assertEquals("TCP", manager.list[0].getProtocolName())
        assertEquals("10.9.0.0/24", manager.list[0].getAddress())
        assertEquals("UDP", manager.list[1].getProtocolName())
        assertEquals("1-65535", manager.list[2].getPortRange())
        assertEquals("ANY", manager.list[2].getProtocolName())
        assertEquals("a.example", manager.list[2].getAddress())
        assertEquals(setOf("10.9.2.7", "10.9.2.8"), manager.list[2].resolveIp)
        assertEquals("UNKNOWN", manager.list[0].copy(protocal = "9").getProtocolName())
    }

    @Test
    fun subnetsMatchByPrefix() {
        assertTrue(IpMatcher.isIpInSubnet("10.9.0.77", "10.9.0.0", "24"))
        assertFalse(IpMatcher.isIpInSubnet("10.9.1.77", "10.9.0.0", "24"))
        assertTrue(IpMatcher.isIpInSubnet("10.9.0.77", "10.9.0.64", "26"))
        // /25 from .128 covers .128 to .255, so .127 is outside; /26 from .64 covers .64 to .127.
        assertFalse(IpMatcher.isIpInSubnet("10.9.0.127", "10.9.0.128", "25"))
        assertTrue(IpMatcher.isIpInSubnet("192.168.1.1", "10.0.0.0", "0"))
        assertTrue(IpMatcher.isIpInSubnet("10.9.2.7", "10.9.2.7", "32"))
        assertTrue(IpMatcher.isIpInSubnet("fd00:1:2::5", "fd00:1::", "32"))
        assertFalse(IpMatcher.isIpInSubnet("fd00:2::5", "fd00:1::", "32"))
        // At /36 the first hex digit of the third group must also match: 0fe0 starts with 0 like
        // 0000, but 10e0 starts with 1.
        assertTrue(IpMatcher.isIpInSubnet("fd00:1:fe0::1", "fd00:1::", "36"))
        assertFalse(IpMatcher.isIpInSubnet("fd00:1:10e0::1", "fd00:1::", "36"))
        assertFalse(IpMatcher.isIpInSubnet("10.9.0.1", "fd00::", "8"))
    }

    @Test
    fun packetHeadersGiveDestinationProtocolAndPort() {
        fun ipv4(protocol: Int, headerWords: Int = 5) = ByteArray(headerWords * 4 + 8).apply {
            this[0] = (0x40 or headerWords).toByte(); this[9] = protocol.toByte()
            byteArrayOf(10, 9, 0, 7).copyInto(this, 16)
            // headerWords sets the header-length nibble, and the two bytes after the header's
            // first two hold 0x01BB, which is 443.
            this[headerWords * 4 + 2] = 0x01; this[headerWords * 4 + 3] = 0xBB.toByte()
        }
        assertEquals("10.9.0.7", PacketUtils.parseDestinationAddress(ipv4(6)).hostAddress)
        assertEquals(443, PacketUtils.parseDestinationPort(ipv4(6)))
        // A header of six words puts the port 24 bytes in, after the options.
        assertEquals(443, PacketUtils.parseDestinationPort(ipv4(17, 6)))
        // ICMP and protocol 47 give the fixed negative values pinned here, in place of a port or
        // protocol number.
        assertEquals(-11, PacketUtils.parseDestinationPort(ipv4(1)))
        assertEquals(-101, PacketUtils.parseDestinationProtocol(ipv4(47)))
        assertEquals(-1, PacketUtils.parseDestinationPort(ipv4(47)))
        val ipv6 = ByteArray(48).apply {
            // Byte 6 is the next header, 17 (UDP). The destination runs from byte 24 to byte 39,
            // fd then zeros then 05, which is fd00::5. The UDP header starts at byte 40, with the
            // port in bytes 42 and 43.
            this[0] = 0x60; this[6] = 17; this[24] = 0xFD.toByte(); this[39] = 5; this[42] = 0; this[43] = 53
        }
        assertEquals(17, PacketUtils.parseDestinationProtocol(ipv6))
        assertEquals(53, PacketUtils.parseDestinationPort(ipv6))
        assertEquals("fd00:0:0:0:0:0:0:5", PacketUtils.parseDestinationAddress(ipv6).hostAddress)
    }
}
