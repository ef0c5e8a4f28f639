/*
 * Builds one UDP authorization packet and sends it to the configured host and port, and can repeat
 * this every 20 seconds on a background coroutine. createPacket draws 32 random bytes and encrypts
 * a one-byte payload with an AES key and IV taken partly from those bytes. It wraps the result as
 * a single data object, then signs every header and object field with HMAC-SHA256, keyed from the
 * same random bytes. serialize writes the fields big-endian in the same order that was signed,
 * with the 32-byte HMAC last. The only shared state is the handle of the running background job.
 */
package com.valvonex.sdwan.utils

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.valvonex.sdwan.DebugUtils
import com.valvonex.sdwan.SdwanSettings
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object SpaSender {
    // 数据结构定义
    data class DataObject(
        val type: Byte,
        val size: Short,
        val data: ByteArray
    ) {
        /**
         * Compares data by content, because the default data-class equality would compare only
         * array references.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as DataObject

            if (type != other.type) return false
            if (size != other.size) return false
            if (!data.contentEquals(other.data)) return false

            return true
        }

        /**
         * Hashes the array contents so that objects equal under equals also hash equally.
         */
        override fun hashCode(): Int {
            var result = type.toInt()
            result = 31 * result + size
            result = 31 * result + data.contentHashCode()
            return result
        }
    }

    data class SPAPacket(
        val version: Byte,
        val hmacAlgo: Byte,
        val cryptAlgo: Byte,
        val timestamp: Long,
        val random: ByteArray,    // 32字节
        val dataCount: Byte,
        val dataObjects: List<DataObject>,
        val hmac: ByteArray       // 32字节
    ) {
        /**
         * Compares both arrays by content; list equality of dataObjects relies on
         * DataObject.equals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as SPAPacket

            if (version != other.version) return false
            if (hmacAlgo != other.hmacAlgo) return false
            if (cryptAlgo != other.cryptAlgo) return false
            if (timestamp != other.timestamp) return false
            if (!random.contentEquals(other.random)) return false
            if (dataCount != other.dataCount) return false
            if (dataObjects != other.dataObjects) return false
            if (!hmac.contentEquals(other.hmac)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = version.toInt()
            result = 31 * result + hmacAlgo
            result = 31 * result + cryptAlgo
            result = 31 * result + timestamp.hashCode()
            result = 31 * result + random.contentHashCode()
            result = 31 * result + dataCount
            result = 31 * result + dataObjects.hashCode()
            result = 31 * result + hmac.contentHashCode()
            return result
        }
    }

    /**
     * Null until the first start; startBackgroundTimer cancels whatever it holds before storing a
     * new loop.
     */
    private var backgroundJob: Job? = null

    /**
     * Signs every field except hmac, in wire order, so the MAC covers exactly the bytes serialize
     * writes before the hmac. For example, the 44 header bytes plus one object holding 16 bytes of
     * ciphertext give 44 + 3 + 16 = 63 signed bytes.
     */
    private fun computeHmac(packet: SPAPacket): ByteArray {
        // 预计算所有字段长度
        val totalSize = 1 +        // version
                1 +        // hmacAlgo
                1 +        // cryptAlgo
                8 +        // timestamp
                32 +       // random
                1          // dataCount

        // 创建缓冲区
        val macData = ByteArray(totalSize + packet.dataObjects.sumOf { 1 + 2 + it.data.size })
        // Sized exactly to the signed fields, so buffer.array() holds only written bytes; a
        // shortfall would make put throw BufferOverflowException.
        val buffer = ByteBuffer.allocate(macData.size)
            .order(ByteOrder.BIG_ENDIAN)

        buffer.apply {
            put(packet.version)
            put(packet.hmacAlgo)
            put(packet.cryptAlgo)
            putLong(packet.timestamp)
            put(packet.random)
            put(packet.dataCount)
            packet.dataObjects.forEach { obj ->
                put(obj.type)
                // Writes the declared size, not data.size; createPacket sets the two equal.
                putShort(obj.size)
                put(obj.data)
            }
        }

        // 构建HMAC密钥 (32字节)
        val hmacKey = ByteArray(32).apply {
            // The key is the first 10 bytes of this 14-byte prefix followed by random bytes 0 to
            // 21, so random must hold at least 22 bytes or arraycopy throws.
            val prefix = "SPA_KEY_PREFIX".toByteArray()
            // 前10字节：前缀【0-9】
            System.arraycopy(prefix, 0, this, 0, 10)
            // 后22字节：random【0-21】
            System.arraycopy(packet.random, 0, this, 10, 22)
        }

        // A new Mac instance is made on each call, so no MAC state is shared between calls.
        return Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(hmacKey, "HmacSHA256"))
            update(buffer.array())
        }.doFinal().also {
            // Zeroes the key only after doFinal has produced the MAC.
            hmacKey.fill(0) // 清除敏感数据
        }
    }

    /**
     * Timestamp is Unix seconds, and dataCount is fixed at 1 to match the single data object.
     */
    fun createPacket(): SPAPacket {
        val random = ByteArray(32).apply {
            SecureRandom().nextBytes(this)
        }

        // Starts with no objects and an all-zero hmac; the copies below fill both in.
        val basePacket = SPAPacket(
            version = 1,
            hmacAlgo = 1,
            cryptAlgo = 2,
            timestamp = System.currentTimeMillis() / 1000,
            random = random,
            dataCount = 1,
            dataObjects = emptyList(),
            hmac = ByteArray(32)
        )

        // Encrypts the single byte 1; PKCS5 padding pads it to one 16-byte block, so the object's
        // size is 16.
        val dataObjs = encryptPayload(byteArrayOf(1), random).let {
            listOf(DataObject(1, it.size.toShort(), it))
        }

        // The HMAC is computed over a copy that already holds the data objects, because
        // computeHmac signs them; computeHmac never reads that copy's hmac field.
        return basePacket.copy(
            dataObjects = dataObjs,
            hmac = computeHmac(basePacket.copy(dataObjects = dataObjs))
        )
    }

    /**
     * The AES-128-CBC key is prefix bytes 0 to 7 plus random bytes 0 to 7, and the IV is random
     * bytes 16 to 31, so random must hold at least 32 bytes. Output is the plaintext rounded up to
     * the next multiple of 16: 1 byte gives 16, and 16 bytes give 32.
     */
    fun encryptPayload(plaintext: ByteArray, random: ByteArray): ByteArray {
        // 构建AES密钥 (16字节)
        val aesKey = ByteArray(16).apply {
            val prefix = "SPA_KEY_PREFIX".toByteArray()
            // 前8字节：前缀【0-7】
            System.arraycopy(prefix, 0, this, 0, 8)
            // 后8字节：random【0-7】
            System.arraycopy(random, 0, this, 8, 8)
        }

        // 构建IV (16字节)
        val iv = ByteArray(16).apply {
            // 取random的【16-31】字节
            System.arraycopy(random, 16, this, 0, 16)
        }

        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(aesKey, "AES"),
                IvParameterSpec(iv)
            )
        }.doFinal(plaintext).also {
            aesKey.fill(0) // 清除敏感数据
        }
    }

    /**
     * Returns without sending when host or port is empty; errors are logged, not thrown, so the
     * background loop keeps going.
     */
    suspend fun sendSpa() {
        if (TextUtils.isEmpty(SdwanSettings.host) || TextUtils.isEmpty(SdwanSettings.post)) {
            return
        }

        try {
            // A non-numeric setting such as "abc" makes toIntOrNull return null, so 64443 is used.
            val port = SdwanSettings.post?.toIntOrNull() ?: 64443

            val packet = createPacket()
            val bytes = serialize(packet)

            // A fresh socket is opened for each send and closed by use; a failed host lookup lands
            // in the general catch.
            DatagramSocket().use { socket ->
                socket.send(DatagramPacket(bytes, bytes.size,
                    InetAddress.getByName(SdwanSettings.host), port))
            }
        } catch (e: NumberFormatException) {
            DebugUtils.log("SendSpa", "端口格式错误")
        } catch (e: Exception) {
            DebugUtils.log("SendSpa", "发送SPA包失败")
        }
    }

    /**
     * Uses the same field order as computeHmac and then appends the hmac. With one 16-byte object
     * the packet is 44 + 19 + 32 = 95 bytes; anything over 1024 bytes throws
     * BufferOverflowException.
     */
    fun serialize(packet: SPAPacket): ByteArray {
        val buffer = ByteBuffer.allocate(1024)
            .order(ByteOrder.BIG_ENDIAN)

        buffer.apply {
            put(packet.version)
            put(packet.hmacAlgo)
            put(packet.cryptAlgo)
            putLong(packet.timestamp)
            put(packet.random)
            put(packet.dataCount)

            packet.dataObjects.forEach { obj ->
                put(obj.type)
                putShort(obj.size)
                put(obj.data)
            }

            put(packet.hmac)
        }

        // position equals the count of bytes put, so the copy keeps only what was written.
        return buffer.array().copyOf(buffer.position())
    }

    // 在后台循环执行的接口
    fun startBackgroundTimer(context: Context) {
        backgroundJob?.cancel() // 取消可能存在的旧任务

        // The scope runs on the IO dispatcher and is tied to no lifecycle, so it lives until the
        // next start cancels it.
        backgroundJob = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            // On cancellation, delay throws CancellationException, which the catch below logs;
            // isActive is then false, so the loop ends.
            while (isActive) {
                try {
                    // Sends before sleeping, so the first packet goes out at once and then one
                    // goes out every 20 seconds.
                    sendSpa() // 发送SPA包
                    delay(20000) // 休眠20秒
                } catch (e: Exception) {
                    // 处理异常，避免Job被终止
                    Log.e("SPA", "Background error: ${e.message}")
                }
            }
        }
    }
}
