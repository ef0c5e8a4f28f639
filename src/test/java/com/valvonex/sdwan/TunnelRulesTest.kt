/*
 * Unit checks of the tunnel helpers: CipherUtils against javax.crypto as a reference,
 * NetworkUtils' address, prefix and size formatting, and ByteBufferPool recycling. CipherUtils
 * works from SdwanSettings.changeCipher, which the cipher test sets for each case and clears at
 * the end.
 */
package com.valvonex.sdwan

import android.util.Base64
import com.valvonex.sdwan.packet.ByteBufferPool
import com.valvonex.sdwan.res.ChangeCipherResponse
import com.valvonex.sdwan.utils.CipherUtils
import com.valvonex.sdwan.utils.NetworkUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {
    /**
     * The reference cipher is CBC without padding and with an all-zero IV, so its input must
     * already be a whole number of blocks.
     */
    private fun javax(algorithm: String, mode: Int, key: ByteArray, block: Int, input: ByteArray): ByteArray =
        Cipher.getInstance("$algorithm/CBC/NoPadding").apply {
            init(mode, SecretKeySpec(key, algorithm), IvParameterSpec(ByteArray(block)))
        }.doFinal(input)

    @Test
    fun eachCipherAndHashUsesItsPartOfTheKey() {
        // Cipher codes 12, 2 and 3 select AES, DES and DESede. Hash codes 2 and 3 select HmacMD5
        // and HmacSHA1, as in the gateway's crypt and hmac.
        val cases = listOf(Triple("12", 16, "AES"), Triple("12", 32, "AES"), Triple("2", 8, "DES"), Triple("3", 24, "DESede"))
        for ((encypto, keyLength, algorithm) in cases) for ((hash, hashLength, mac) in listOf(Triple("2", 16, "HmacMD5"), Triple("3", 20, "HmacSHA1"))) {
            // The key is laid out as the encrypt key at [0, k), the decrypt key at [k, 2k), then
            // the sending HMAC key at 2k. For AES-128 with MD5 that makes 64 bytes, with the HMAC
            // key at 32..47. The i*7+3 fill makes each slice different.
            val key = ByteArray(2 * keyLength + 2 * hashLength) { (it * 7 + 3).toByte() }
            val block = if (algorithm == "AES") 16 else 8
            SdwanSettings.changeCipher = ChangeCipherResponse().apply {
                this.encypto = encypto
                encypto_key_len = keyLength.toString()
                encypto_iv_len = block.toString()
                this.hash = hash
                hash_key_len = hashLength.toString()
                this.key = Base64.encodeToString(key, Base64.DEFAULT)
            }
            // As in an ESP packet, the first block is only the IV's room; each encryption fills it anew.
            val plain = ByteArray(4 * block) { if (it < block) 0 else it.toByte() }
            val sent = CipherUtils.encrypt(plain)
            assertFalse(sent.copyOf(block).contentEquals(CipherUtils.encrypt(plain).copyOf(block)))
            // Decrypting with a zero IV spoils only the first block, because in CBC each later
            // block depends only on the ciphertext before it. That is why only the blocks after
            // the first are compared.
            val opened = javax(algorithm, Cipher.DECRYPT_MODE, key.copyOfRange(0, keyLength), block, sent)
            assertArrayEquals(plain.copyOfRange(block, plain.size), opened.copyOfRange(block, opened.size))
            val received = javax(algorithm, Cipher.ENCRYPT_MODE, key.copyOfRange(keyLength, 2 * keyLength), block, plain)
            // The app decrypts the whole input back to the plain text, first block included, so it
            // decrypts with a zero IV and the second key slice.
            assertArrayEquals(plain, CipherUtils.decrypt(received))
            val expected = Mac.getInstance(mac).apply {
                init(SecretKeySpec(key.copyOfRange(2 * keyLength, 2 * keyLength + hashLength), mac))
            }.doFinal(sent)
            // hashData returns the full MAC, keyed from 2k, not a truncated one.
            assertArrayEquals("$encypto/$keyLength/$hash", expected, CipherUtils.hashData(sent))
        }
        // Data that fits no block fails instead of going out as it is.
        assertThrows(Exception::class.java) { CipherUtils.encrypt(byteArrayOf(1, 2)) }
        SdwanSettings.changeCipher = null
        assertArrayEquals(byteArrayOf(1, 2), CipherUtils.encrypt(byteArrayOf(1, 2)))
    }

    @Test
    fun prefixesAndNetworkAddresses() {
        // 33556490 is 0x0200080A, which read low byte first is 10.8.0.2. The mask 16777215 is
        // 0x00FFFFFF, bytes FF FF FF 00, so the prefix is 24. A null mask also gives 24, and an
        // unparsable IPv6 mask gives 64.
        assertEquals(24, NetworkUtils.getPrefixLength("33556490", "16777215"))
        assertEquals(24, NetworkUtils.getPrefixLength("33556490", null))
        assertEquals(0, NetworkUtils.getPrefixLength("33556490", "0"))
        assertEquals(64, NetworkUtils.getPrefixLength("fd00::2", "x"))
        assertEquals(48, NetworkUtils.getPrefixLength("fd00::2", "48"))
        assertEquals("10.9.0.0", NetworkUtils.getNetworkAddress("10.9.0.77", 24))
        // 77 is 0b01001101; keeping the top two bits of the last octet leaves 64.
        assertEquals("10.9.0.64", NetworkUtils.getNetworkAddress("10.9.0.77", 26))
        assertEquals("fd00:1:0:0:0:0:0:0", NetworkUtils.getNetworkAddress("fd00:1::abcd", 32))
        assertEquals("0:0:0:0:0:0:0:0", NetworkUtils.normalizeIpAddress(null))
        assertEquals("0.0.0.0", NetworkUtils.normalizeIpAddress("bad"))
        assertEquals("fd00::2", NetworkUtils.normalizeIpAddress("fd00::2"))
    }

    @Test
    fun byteCountsSwitchUnitsAboveEachThreshold() {
        // The unit switches only above each threshold: 1024 stays B, 1536/1024 is 1.5 KB, 2048
        // prints as 2, and 1048576 stays 1024 KB.
        assertEquals("1024" to "B", NetworkUtils.formatBytes(1024) to NetworkUtils.getSizeUnit(1024))
        assertEquals("1.5" to "KB", NetworkUtils.formatBytes(1536) to NetworkUtils.getSizeUnit(1536))
        assertEquals("2" to "KB", NetworkUtils.formatBytes(2048) to NetworkUtils.getSizeUnit(2048))
        assertEquals("1024" to "KB", NetworkUtils.formatBytes(1048576) to NetworkUtils.getSizeUnit(1048576))
        assertEquals("2.5" to "MB", NetworkUtils.formatBytes(2621440) to NetworkUtils.getSizeUnit(2621440))
    }

    @Test
    fun recycledBuffersAreReset() {
        // Position 5 and limit 10 are expected back at 0 and at the capacity, 32.
        val buffer = ByteBuffer.allocate(32).apply { put(ByteArray(5)); limit(10) }
        ByteBufferPool.recycle(buffer)
        assertEquals(0, buffer.position())
        assertEquals(32, buffer.limit())
        ByteBufferPool.clearAll()
    }
}
