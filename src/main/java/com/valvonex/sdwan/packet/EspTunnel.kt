/*
 * Carries the device's IP packets to a tunnel server as ESP-style UDP datagrams and writes the
 * server's decrypted replies back to the VPN interface. A packet enters through sendPacket or, for
 * keepalives, sendBuffer. It is wrapped by encapsulate, checked against the ACL in filterPacket
 * and sent on one shared DatagramSocket, after which startReceiver spawns a short-lived receive
 * loop. Receive loops read datagrams, recognise keepalives, pass everything else through unwrapEsp
 * and write the result to vpnOutput. The loops share the socket, the replay window and
 * lastReceiveTime, and any one of them stops the VPN when the server stays silent too long.
 */
package com.valvonex.sdwan.packet

import android.net.VpnService
import com.valvonex.sdwan.SdwanSettings as Config
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.MyVPNService
import com.valvonex.sdwan.utils.CipherUtils
import com.valvonex.sdwan.utils.IpMatcher
import com.valvonex.sdwan.utils.NetworkUtils
import com.valvonex.sdwan.utils.PacketUtils
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * vpnOutput receives every decrypted inbound packet; vpnService is only used to protect the UDP
 * socket.
 */
class EspTunnel(private val vpnOutput: FileChannel, private val vpnService: VpnService) {
    companion object {
        /**
         * Set by the constructor so shutdownExecutors reaches the most recently created tunnel's
         * thread pools.
         */
        private var instance: EspTunnel? = null

        /**
         * Renders each byte as two lowercase hex digits, masking with 0xFF so negative bytes print
         * unsigned; a byte of 10 becomes "0a".
         */
        fun toHex(bytes: ByteArray): String {
            val sb = StringBuffer()
            bytes.forEach {
                val hex = Integer.toHexString(it.toInt() and 0xFF)
                if (hex.length < 2) {
                    sb.append(0)
                }
                sb.append(hex)
            }
            return sb.toString()
        }

        /**
         * Interrupts running receivers and drops the instance; the keepalive thread from init is
         * not touched here and ends only once MyVPNService.isRunning() turns false.
         */
        fun shutdownExecutors(){
            runCatching { instance?.receiveExecutor?.shutdownNow() }
            runCatching { instance?.executor?.shutdownNow() }
            instance = null
        }

        /**
         * Config.host is reread on every call, so each send and receive pass targets the currently
         * configured server on UDP port 4500, the port used for UDP-encapsulated ESP.
         */
        private fun buildServerAddress(): InetSocketAddress {
            DebugUtils.logger.log("testipv6","Config.host: ${Config.host}")
            return InetSocketAddress(Config.host, 4500)

        }


        /**
         * Keeps the low 32 bits, least significant byte first, for the SPI field; 0x01020304
         * becomes 04 03 02 01.
         */
        private fun longToBytes(x: Long): ByteArray {
            val buffer = ByteArray(4)
            buffer[3] = (x shr 24 and 0xFF).toByte()
            buffer[2] = (x shr 16 and 0xFF).toByte()
            buffer[1] = (x shr 8 and 0xFF).toByte()
            buffer[0] = (x and 0xFF).toByte()
            return buffer
        }

        /**
         * Same low 32 bits in big-endian order, used for the sequence number; 0x01020304 becomes
         * 01 02 03 04.
         */
        fun longToBigEndianBytes(value: Long): ByteArray {
            return byteArrayOf(
                (value shr 24 and 0xFF).toByte(),
                (value shr 16 and 0xFF).toByte(),
                (value shr 8 and 0xFF).toByte(),
                (value and 0xFF).toByte()
            )
        }

    }


    /**
     * Receivers submitted and not yet finished; startReceiver raises it before submitting and each
     * receiver lowers it on exit.
     */
    var threadCount: Int = 0
        private set

    @Volatile
    private var socket: DatagramSocket? = null
    /**
     * Pre-incremented in encapsulate, so the first packet carries sequence 1.
     */
    private var sequence = 0
    /**
     * Starts ten seconds ahead, adding a grace period before the receiver's silence check can stop
     * the VPN.
     */
    private var lastReceiveTime = System.currentTimeMillis() + (10 * 1000)
    /**
     * -1 means not yet resolved; resolveKeepaliveTimeout caches the value here in seconds.
     */
    private var keepaliveTimeout = -1L
    // 已收到的最大序列号，及其之前 64 个序列号是否已收到（第 i 位对应 最大序列号 - i）
    private var receivedSequence = 0L
    private var receivedWindow = 0L

    /**
     * Unbounded pool; the only limit on concurrent receivers is the threadCount check in
     * startReceiver.
     */
    private val receiveExecutor: ExecutorService = Executors.newCachedThreadPool()
    private val executor: ExecutorService = Executors.newFixedThreadPool(10)

    init {
        instance = this
        // Sends a keepalive every ten seconds, the first ten seconds after construction; each goes
        // through sendBuffer and so also starts a receiver.
        Thread {
            while (MyVPNService.isRunning()) {
                Thread.sleep(10 * 1000)
                // 短暂断网时发送失败，下一轮再发
                try {
                    this.sendKeepalivePacket()
                } catch (e: IOException) {
                }
            }
        }.start()
    }

    /**
     * Plaintext is ivLen zero bytes, the packet, zero padding, a pad-length byte and a next-header
     * byte; it is encrypted, prefixed with SPI and sequence, and followed by a 12-byte hash of
     * header plus ciphertext.
     */
    private fun encapsulate(data: ByteArray): ByteArray {
        if (DebugUtils.logger.isEnabled()) {
            val ipPacket = ByteBuffer.allocate(data.size)
            ipPacket.put(data)
            ipPacket.flip()
            val parseIp4Packet = Ip4Packet(ipPacket)
            val destinationAddress = parseIp4Packet.ip4Header.destinationAddress
            val sourceAddress = parseIp4Packet.ip4Header.sourceAddress
            DebugUtils.logger.log("原数据包", "packet destinationAddress=$destinationAddress, sourceAddress=$sourceAddress")
            DebugUtils.logger.log("Esp封装", "原始数据包 hex = ${toHex(data)}")
        }
        // Both sizes come from the cipher settings and fall back to 16 when missing or not
        // numeric.
        val ivLen = Config.changeCipher?.encypto_iv_len?.toIntOrNull() ?: 16
        val blockSize = Config.changeCipher?.encypto_block_len?.toIntOrNull() ?: 16
        // IV, data and the two trailer bytes must fill whole blocks: a 40-byte packet with IV 16
        // and block 16 gives 58 % 16 = 10, padding 6, plaintext 64. An already aligned length gets
        // a full extra block, never 0.
        val paddingLength = blockSize - (data.size + ivLen + 2).rem(blockSize)
        val padding = ByteArray(data.size + ivLen + paddingLength + 1 + 1) { 0 }
        data.copyInto(padding, ivLen, 0, data.size)
        padding[padding.size - 2] = paddingLength.toByte()
        DebugUtils.logger.log("networkconfefef", "Config.networkConfig?.address) :: ${Config.networkConfig?.address}")
        val ip6 = toHex(byteArrayOf(6))
        val ip4 = toHex(byteArrayOf(4))
        DebugUtils.logger.log("networkconfefef", "Config.networkConfig?.address) :: $ip6===$ip4")
        // The next-header byte follows whether the configured tunnel address is IPv6, not the
        // version of this packet.
        padding[padding.size - 1] = (if (NetworkUtils.isIpv6Address(Config.networkConfig?.address)) 6 else 4).toByte()
        val encryptoData = CipherUtils.encrypt(padding)

        // Header（8字节）：SPI（4字节，小端） + 序列号（4字节，大端）
        val header = ByteArray(4 + 4 + encryptoData.size)
        val spi = Config.changeCipher?.spi_s?.toLongOrNull() ?: 0L
        longToBytes(spi).copyInto(header, 0, 0, 4)
        longToBigEndianBytes((++sequence).toLong()).copyInto(header, 4, 0, 4)
        encryptoData.copyInto(header, 8, 0, encryptoData.size)

        // 追加 12 字节校验数据
        val hashData = CipherUtils.hashData(header)
        val encapsulated = ByteArray(header.size + 12)
        header.copyInto(encapsulated, 0, 0, header.size)
        hashData.copyInto(encapsulated, header.size, 0, 12)
        if (DebugUtils.logger.isEnabled()) {
            DebugUtils.logger.log("Esp封装", "Esp数据包 hex = ${toHex(encapsulated)}")
        }

        return encapsulated
    }

    /**
     * A missing or non-numeric setting returns 50 without caching, so later calls retry. Otherwise
     * the cached value is built by concatenating the decimal values of the four low bytes, lowest
     * byte first, and parsing that string.
     */
    private fun resolveKeepaliveTimeout(): Long {
        if (keepaliveTimeout == -1L) {
            val ret = Config.changeCipher?.keepalive_timeout?.toLongOrNull() ?: return 50
            keepaliveTimeout =
                ("" + (ret shr 0 and 0xFF) + (ret shr 8 and 0xFF) + (ret shr 16 and 0xFF) + (ret shr 24 and 0xFF)).toLongOrNull()
                    ?: 5
        }
        DebugUtils.logger.log("timeout","ret: $keepaliveTimeout")
        return keepaliveTimeout
    }

    /**
     * Any failed check throws SecurityException, which the receiver loop catches, so the datagram
     * is simply dropped.
     */
    private fun unwrapEsp(bs: ByteArray): ByteArray {
        if (DebugUtils.logger.isEnabled()) {
            DebugUtils.logger.log("Esp拆包", "收到的Esp数据包 hex = ${toHex(bs)}")
        }
        // SPI、12 字节校验数据或序列号不对的包丢弃
        val signed = bs.copyOf(bs.size - 12)
        val peer = Config.changeCipher?.peer_c?.toLongOrNull() ?: 0
        // Checks run SPI, then hash, then sequence, stopping at the first failure, so the replay
        // window only records packets whose SPI and hash matched; MessageDigest.isEqual compares
        // in constant time.
        if (!signed.copyOf(4).contentEquals(longToBytes(peer))
            || !MessageDigest.isEqual(CipherUtils.hashData(signed, false).copyOf(12), bs.copyOfRange(signed.size, bs.size))
            || !acceptSequence(ByteBuffer.wrap(signed, 4, 4).int.toLong() and 0xFFFFFFFFL)) {
            throw SecurityException("ESP packet rejected")
        }
        // 去掉 8 字节头和 12 字节校验数据
        val encryptoData = ByteArray(bs.size - 4 - 4 - 12)
        bs.copyInto(encryptoData, 0, 8, bs.size - 12)
        val decryptoData = CipherUtils.decrypt(encryptoData)
        // Pad length plus the pad-length and next-header bytes; mirroring encapsulate, 64
        // decrypted bytes with pad byte 6 give 8, so dataLength = 64 - 8 - 16 = 40.
        val paddingTotal = decryptoData[decryptoData.size - 2] + 2
        val ivLen = Config.changeCipher?.encypto_iv_len?.toIntOrNull() ?: 16
        val dataLength = decryptoData.size - paddingTotal - ivLen
        val data = ByteArray(dataLength)
        decryptoData.copyInto(data, 0, ivLen, ivLen + dataLength)
        if (DebugUtils.logger.isEnabled()) {
            DebugUtils.logger.log("Esp拆包", "原始数据包 hex = ${toHex(data)}")
            val ipPacket = ByteBuffer.allocate(dataLength)
            ipPacket.put(data)
            ipPacket.flip()
            val parseIp4Packet = Ip4Packet(ipPacket)
            val destinationAddress = parseIp4Packet.ip4Header.destinationAddress
            val sourceAddress = parseIp4Packet.ip4Header.sourceAddress
            DebugUtils.logger.log("拆包后数据包", "packet from Server destinationAddress=$destinationAddress, sourceAddress=$sourceAddress")
        }
        return data
    }

    /**
     * 防重放：序列号须比已收到的最大序列号新，或在其之前 64 个以内且未收到过
     */
    @Synchronized
    private fun acceptSequence(seq: Long): Boolean {
        // Synchronized because several receivers call this concurrently. A newer number slides the
        // window: with highest 10, seq 12 shifts the bitmap left by 2, sets bit 0 and leaves 10 in
        // bit 2; a jump of 64 or more clears all history.
        if (seq > receivedSequence) {
            val shift = seq - receivedSequence
            receivedWindow = if (shift < 64) (receivedWindow shl shift.toInt()) or 1L else 1L
            receivedSequence = seq
            return true
        }
        // Older numbers map to bit highest - seq: with highest 12, seq 11 uses bit 1 and is
        // accepted once, a repeat is rejected, and anything 64 or more behind is always rejected.
        // Initially sequence 0 is accepted once.
        val bit = receivedSequence - seq
        if (bit >= 64 || receivedWindow and (1L shl bit.toInt()) != 0L) return false
        receivedWindow = receivedWindow or (1L shl bit.toInt())
        return true
    }

    /**
     * Skipped with no socket, a stopped service, or 499 receivers already counted.
     */
    private fun startReceiver(isKeepAlive: Boolean) {
        socket?:return
        if (!MyVPNService.isRunning()) {
            return
        }
        if (threadCount > 498) {
            return
        }
        val receiver = Runnable {
            run {
                try {
                    var lastVpnWriteTime = System.currentTimeMillis()
                    val receiveBufferSize = 2000
                    val buffer = ByteArray(receiveBufferSize)
                    val packet = DatagramPacket(buffer, receiveBufferSize)
                    while (!Thread.interrupted()) {
                        // Without a socket or a running service the loop idles in 10 ms steps
                        // instead of exiting.
                        if (socket == null || !MyVPNService.isRunning()) {
                            Thread.sleep(10)
                            continue
                        }

                        socket?.connect(buildServerAddress())
                        try {
                            // The short timeout makes receive throw SocketTimeoutException into
                            // the catch below every 50 ms, so the idle and silence checks still
                            // run without traffic.
                            socket?.soTimeout = 50
                            socket?.receive(packet)
                            if (packet.length > 0) {
                                Config.addReceiveByteCountTotal(packet.length)
                                DebugUtils.logger.log(
                                    "UDP接收",
                                    "UDP receive from ${packet.address}:${packet.port}, size = ${packet.length}"
                                )
                                val data = packet.data.copyOfRange(0, packet.length)
                                var isKeeapAlivePacket = false
                                // 判断是否是保活包
                                if (packet.length == 8) {
                                    val keepAliveData = ByteArray(8) { 0 }
                                    val peer_c = Config.changeCipher?.peer_c?.toLongOrNull() ?: 0
                                    val spi_c = longToBytes(peer_c)
                                    spi_c.copyInto(keepAliveData,0,0,4)
                                    isKeeapAlivePacket = keepAliveData.contentEquals(data)
                                }
                                if (isKeeapAlivePacket) {
                                    lastReceiveTime = System.currentTimeMillis()
                                    // 收到保活包后结束本接收线程
                                    break
                                } else {

                                    // A failure in unwrapEsp or the write drops only this
                                    // datagram; the loop continues.
                                    val unWrapData = unwrapEsp(data)
                                    val outBuffer = ByteBuffer.allocate(unWrapData.size)
                                    outBuffer.put(unWrapData)
                                    outBuffer.flip()
                                    this.vpnOutput.write(outBuffer)
                                    lastVpnWriteTime = System.currentTimeMillis()
                                    lastReceiveTime =  System.currentTimeMillis()

                                }
                            }
                        } catch (e: Throwable) {
                        }

                        val currentTimeMillis = System.currentTimeMillis()
                        // With the default timeout of 50 this stops the whole VPN after 50,000 ms
                        // without a keepalive or data datagram.
                        if (currentTimeMillis - lastReceiveTime > resolveKeepaliveTimeout() * 1000) {
                            DebugUtils.logger.log("保活包", "Not Receive KeepAlive Stop VPN Service !")
                            MyVPNService.stopVpn()
                            break
                        }

                        // Between 100 and 1000 ms without a write each pass sleeps 10 ms;
                        // receivers can exit early because every send starts another.
                        if (currentTimeMillis - lastVpnWriteTime > 100) {

                            //如果1000毫秒都没收过数据，就结束接收线程
                            if (currentTimeMillis - lastVpnWriteTime > 1000)
                                break
                            Thread.sleep(10)
                        }

                    }
                } catch (e: Throwable) {
                }
                // Reached on every exit path, since the outer catch swallows all exceptions first.
                threadCount--

            }
        }
        // Counted before submission so concurrent sends see it in the 498 check.
        threadCount++
        runCatching { receiveExecutor.execute(receiver) }
    }


    /**
     * Sends all remaining bytes as one datagram, encapsulated unless it is a keepalive, then
     * returns the buffer to ByteBufferPool; callers must not reuse it afterwards.
     */
    private fun sendBuffer(byteBuffer: ByteBuffer, isKeepAlive: Boolean) {
        if (!MyVPNService.isRunning()) {
            return
        }
        // A missing or closed socket is replaced; connect and protect run only while it is
        // unconnected.
        if (socket == null || socket?.isClosed==true) {
            socket = DatagramSocket()
        }
        if (socket?.isConnected == false) {
            socket?.connect(buildServerAddress())
            // protect keeps this socket's traffic on the underlying network instead of routing it
            // back into the VPN.
            vpnService.protect(socket)
        }
        while (byteBuffer.hasRemaining()) {
            // Takes everything from position to limit, so the loop body runs once per buffer.
            val data = ByteArray(byteBuffer.limit() - byteBuffer.position())
            byteBuffer.get(data)

            // Encapsulation precedes the filter, so a packet the ACL drops still consumes a
            // sequence number.
            val bs = if (isKeepAlive) data else encapsulate(data)
            DebugUtils.logger.log("UPD发送", "UDP send serviceaddr ${buildServerAddress()}  size = ${toHex(bs)}")
            val packet = DatagramPacket(bs, bs.size, buildServerAddress())
            if (filterPacket(data,isKeepAlive)) {
                socket?.send(packet)
                Config.addSendByteCountTotal(bs.size)
            }
            DebugUtils.logger.log("UPD发送", "UDP send to ${packet.address}:${packet.port}, size = ${bs.size}")
        }
        ByteBufferPool.recycle(byteBuffer)
        startReceiver(isKeepAlive)
    }

    /**
     * Sent raw with isKeepAlive, bypassing encapsulate and filterPacket; the outgoing keepalive
     * carries spi_s, whereas the server's carries peer_c.
     */
    private fun sendKeepalivePacket() {
        val keepAliveData = ByteArray(8) { 0 }
        val peer_s = Config.changeCipher?.spi_s?.toLongOrNull() ?: 0
        val spi_c = longToBytes(peer_s)
        spi_c.copyInto(keepAliveData,0,0,4)
        val byteBuffer = ByteBuffer.allocate(8)
        byteBuffer.put(keepAliveData)
        byteBuffer.flip()
        this.sendBuffer(byteBuffer,true)
    }

    /**
     * Applies only when Config.isServiceTypeOne; otherwise everything passes. A packet passes when
     * one ACL entry matches address, protocol and port together, so an empty list drops all
     * traffic.
     */
    private fun filterPacket(data: ByteArray, isKeepAlive: Boolean) : Boolean {
        DebugUtils.logger.log("filterEspData","=======>>>>")
        if (isKeepAlive) return true
        if (Config.isServiceTypeOne){
            val filter_ip = PacketUtils.parseDestinationAddress(data)
            DebugUtils.logger.log("filterEspData","filter_ip:${filter_ip}")

            val filter_destPort = PacketUtils.parseDestinationPort(data)
            DebugUtils.logger.log("filterEspData","filter_destPort:${filter_destPort}")

            val filter_destProto = PacketUtils.parseDestinationProtocol(data)
            DebugUtils.logger.log("filterEspData","filter_destProto:${filter_destProto}")

            var isIpOk = false
            var isProtoOk= false
            var isPortOk = false
            Config.ztnaAclList.list.forEach {
                DebugUtils.logger.log("filterEspData","ip forEach:${it.host}")
                DebugUtils.logger.log("filterEspData","destPort forEach:${it.port.last()}")
                DebugUtils.logger.log("filterEspData","destProto forEach:${it.protocal}")
                isIpOk = IpMatcher.isIpInSubnet(filter_ip.hostAddress,it.host,it.mask)
                // Protocol code 0 allows any, 1 TCP (IP protocol 6), 2 UDP (17), 3 ICMP (1); other
                // codes never match.
                isProtoOk = ((it.protocal.toInt() == 0) || (it.protocal.toInt() == 1 && filter_destProto == 6) || (it.protocal.toInt() == 2 && filter_destProto == 17) || (it.protocal.toInt() == 3 && filter_destProto == 1))
                // First port 0 means any port; a parsed port of -11 also passes, as does a match
                // with any listed port.
                isPortOk = (it.port.first().toInt() == 0 || filter_destPort == -11 || it.port.any { it.toInt() == filter_destPort })
                if (isIpOk && isPortOk && isProtoOk) {
                    DebugUtils.logger.log("filterEspData","ip isIpOk:$isIpOk")
                    DebugUtils.logger.log("filterEspData","ip Ok:${it.host}")
                    return true
                }
            }
            DebugUtils.logger.log("filterEspData","ip no isIpOk:$isIpOk")
            DebugUtils.logger.log("filterEspData","destPort no isPortOk:$isPortOk")
            DebugUtils.logger.log("filterEspData","destProto no isProtoOk:$isProtoOk")
            DebugUtils.logger.log("filterEspData","ip no:${filter_ip}")
            DebugUtils.logger.log("filterEspData","destPort no:${filter_destPort}")
            DebugUtils.logger.log("filterEspData","destProto no:${filter_destProto}")
            return false

        }
        return true
    }

    /**
     * Same path as sendBuffer for a byte array, without recycling; with isKeepAlive true the bytes
     * go out unencrypted and unfiltered.
     */
    fun sendPacket(buffer: ByteArray, isKeepAlive: Boolean = false) {
        if (!MyVPNService.isRunning()) {
            return
        }

        if (socket == null || socket?.isClosed == true) {
            socket = DatagramSocket()
        }
        if (socket?.isConnected == false) {
            socket?.connect(buildServerAddress())
            vpnService.protect(socket)
        }
        val bs = if (isKeepAlive) buffer else encapsulate(buffer)
        val packet = DatagramPacket(bs, bs.size, buildServerAddress())
        if (filterPacket(buffer,isKeepAlive)) {
            socket?.send(packet)
            Config.addSendByteCountTotal(bs.size)
        }
        DebugUtils.logger.log("UPD发送", "UDP send to ${packet.address}:${packet.port}, size = ${bs.size}")
        startReceiver(isKeepAlive)
    }

}
