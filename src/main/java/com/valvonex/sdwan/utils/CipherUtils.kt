/*
 * Encrypts, decrypts and HMACs byte arrays using parameters read from SdwanSettings.changeCipher
 * on every call: an algorithm code, the key, IV and hash key lengths, and one Base64 blob holding
 * all keys. encrypt and decrypt slice their key from that blob and route through the AES, DES or
 * DESede wrappers into cipher, while hashData goes through deriveKeyWithHash into hmac. A missing
 * or unparseable setting makes every entry point hand back its input unchanged, whereas a JCE
 * failure inside cipher is rethrown. Below Android O the cipher work goes to QaxJNI.cipher
 * instead.
 */
package com.valvonex.sdwan.utils

import android.os.Build
import android.util.Base64
import com.valvonex.sdwan.QaxJNI
import com.valvonex.sdwan.SdwanSettings
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CipherUtils {
    companion object {
        fun encrypt(data: ByteArray): ByteArray {
            val cipherInfo = SdwanSettings.changeCipher ?: return data

            val encryptoStr = cipherInfo.encypto ?: return data
            val types = encryptoStr.toIntOrNull() ?: return data

            val keyLenStr = cipherInfo.encypto_key_len ?: return data
            // A non-numeric length becomes 0 and, like a negative one, leaves data unencrypted.
            val keyLen = keyLenStr.toIntOrNull() ?: 0
            if (keyLen <= 0) {
                return data
            }

            val keyStr = cipherInfo.key ?: return data
            val encrytoKey = Base64.decode(keyStr.toByteArray(), Base64.DEFAULT)
            // The encryption key is the first keyLen bytes of the decoded key
            val key = ByteArray(keyLen)
            // The decoded blob must hold at least keyLen bytes, otherwise arraycopy throws
            // IndexOutOfBoundsException out of encrypt.
            System.arraycopy(encrytoKey, 0, key, 0, keyLen)

            val ivLenStr = cipherInfo.encypto_iv_len
            // Without an IV length the IV is 16 bytes, and JCE CBC needs the IV to equal the block
            // size: 16 bytes for AES, 8 for DES and DESede.
            val ivLen = ivLenStr?.toIntOrNull() ?: 16

            // Algorithm codes: 12 is AES, 2 is DES and 3 is DESede, and any other code returns
            // data unencrypted.
            return when (types) {
                12 -> encryptAES(key, ivLen, data)
                2 -> encryptDES(key, ivLen, data)
                3 -> encryptDESede(key, ivLen, data)
                else -> data
            }
        }

        fun decrypt(data: ByteArray): ByteArray {
            val cipherInfo = SdwanSettings.changeCipher ?: return data

            val encryptoStr = cipherInfo.encypto ?: return data
            val types = encryptoStr.toIntOrNull() ?: return data

            val keyLenStr = cipherInfo.encypto_key_len ?: return data
            val keyLen = keyLenStr.toIntOrNull() ?: 0
            if (keyLen <= 0) {
                return data
            }

            val keyStr = cipherInfo.key ?: return data
            val encrytoKey = Base64.decode(keyStr.toByteArray(), Base64.DEFAULT)
            // The decryption key follows the encryption key in the decoded key
            val key = ByteArray(keyLen)
            // Example: with keyLen 16, encrypt takes bytes 0 to 15 and decrypt takes bytes 16 to
            // 31, so the blob needs at least 32 bytes.
            System.arraycopy(encrytoKey, keyLen, key, 0, keyLen)

            val ivLenStr = cipherInfo.encypto_iv_len
            val ivLen = ivLenStr?.toIntOrNull() ?: 16

            return when (types) {
                12 -> decryptAES(key, ivLen, data)
                2 -> decryptDES(key, ivLen, data)
                3 -> decryptDESede(key, ivLen, data)
                else -> data
            }
        }

        /**
         * forward 为 true 时用发送方向的校验密钥，false 时用接收方向的
         */
        fun hashData(data: ByteArray, forward: Boolean = true): ByteArray {
            // When hash settings are absent or the code is unsupported, the returned bytes are the
            // input itself rather than a digest.
            return deriveKeyWithHash(data, forward)
        }

        private fun encryptAES(key: ByteArray, ivLen: Int, input: ByteArray): ByteArray {
            // The key length picks the AES variant, and a key of any other size returns input
            // unencrypted without reaching cipher.
            val keyType = when (key.size) {
                16 -> "AES_128"
                24 -> "AES_192"
                32 -> "AES_256"
                else -> return input
            }

            return cipher(key, ivLen, input, keyType, Cipher.ENCRYPT_MODE)
        }

        private fun encryptDES(key: ByteArray, ivLen: Int, input: ByteArray): ByteArray {
            return cipher(key, ivLen, input, "DES", Cipher.ENCRYPT_MODE)
        }

        private fun encryptDESede(key: ByteArray, ivLen: Int, input: ByteArray): ByteArray {
            return cipher(key, ivLen, input, "DESede", Cipher.ENCRYPT_MODE)
        }

        private fun decryptAES(key: ByteArray, ivLen: Int, input: ByteArray): ByteArray {
            val keyType = when (key.size) {
                16 -> "AES_128"
                24 -> "AES_192"
                32 -> "AES_256"
                else -> return input
            }

            return cipher(key, ivLen, input, keyType, Cipher.DECRYPT_MODE)
        }

        private fun decryptDES(key: ByteArray, ivLen: Int, input: ByteArray): ByteArray {
            return cipher(key, ivLen, input, "DES", Cipher.DECRYPT_MODE)
        }

        private fun decryptDESede(key: ByteArray, ivLen: Int, input: ByteArray): ByteArray {
            return cipher(key, ivLen, input, "DESede", Cipher.DECRYPT_MODE)
        }

        private fun cipher(
            key: ByteArray,
            ivLen: Int,
            input: ByteArray,
            keyType: String,
            mode: Int
        ): ByteArray {
            val iv = ByteArray(ivLen)
            for (i in 0 until ivLen) {
                iv[i] = 0
            }
            // 加密用随机 IV：数据前的第一块只是 IV 长度的填充，解密方用全零 IV 解出的首块被丢弃
            if (mode == Cipher.ENCRYPT_MODE) SecureRandom().nextBytes(iv)

            // The native routine gets the same IV, and its result is returned directly, outside
            // the try block below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // The native cipher takes 1 for encryption and 0 for decryption
                return QaxJNI.cipher(key, iv, input, keyType, if (mode == Cipher.ENCRYPT_MODE) 1 else 0)
            }

            try {
                val algorithm = "CBC"
                val padding = "NoPadding"

                val secretKey = SecretKeySpec(key, keyType)
                // With NoPadding the input length must be a whole number of blocks, e.g. 32 bytes
                // for AES or 24 for DES; otherwise doFinal throws IllegalBlockSizeException, which
                // is rethrown below.
                val cipher = Cipher.getInstance(keyType + "/" + algorithm + "/" + padding)
                val ivParameterSpec = IvParameterSpec(iv)
                cipher.init(mode, secretKey, ivParameterSpec)
                return cipher.doFinal(input)
            } catch (e: Throwable) {
                e.printStackTrace()
                // 加解密失败不能把原数据当作结果
                throw e
            }
        }

        private fun hmacMD5(key: ByteArray, input: ByteArray): ByteArray {
            return hmac(key, input, "HmacMD5")
        }

        private fun hmacSHA1(key: ByteArray, input: ByteArray): ByteArray {
            return hmac(key, input, "HmacSHA1")
        }

        private fun hmac(key: ByteArray, input: ByteArray, algorithm: String): ByteArray {
            val secretKey = SecretKeySpec(key, algorithm)
            val mac = Mac.getInstance(algorithm)
            mac.init(secretKey)
            // The tag has a fixed length whatever the input: 16 bytes for HmacMD5 and 20 for
            // HmacSHA1.
            return mac.doFinal(input)
        }

        private fun deriveKeyWithHash(input: ByteArray, forward: Boolean): ByteArray {
            val cipherInfo = SdwanSettings.changeCipher ?: return input

            val hashStr = cipherInfo.hash ?: return input
            val types = hashStr.toIntOrNull() ?: return input

            val keyLenStr = cipherInfo.encypto_key_len ?: return input
            // A non-numeric or non-positive length returns input unhashed, the same way encrypt
            // handles it.
            val encryptoKeyLen = keyLenStr.toIntOrNull() ?: 0
            if (encryptoKeyLen <= 0) {
                return input
            }

            val hashKeyLenStr = cipherInfo.hash_key_len ?: return input
            val hashKeyLen = hashKeyLenStr.toIntOrNull() ?: 0
            if (hashKeyLen <= 0) {
                return input
            }

            val keyStr = cipherInfo.key ?: return input
            val encrytoKey = Base64.decode(keyStr.toByteArray(), Base64.DEFAULT)
            val key = ByteArray(hashKeyLen)

            // The hash keys follow the two encryption keys in the decoded key
            val offset = encryptoKeyLen * 2 + (if (forward) 0 else hashKeyLen)
            // Example: key length 16 and hash key length 20 give offset 32 for forward and 52 for
            // reverse, so the blob needs at least 72 bytes.
            System.arraycopy(encrytoKey, offset, key, 0, hashKeyLen)

            // Hash codes: 2 is HMAC-MD5 and 3 is HMAC-SHA1, and other codes return input unhashed.
            return when (types) {
                2 -> hmacMD5(key, input)
                3 -> hmacSHA1(key, input)
                else -> return input
            }
        }
    }
}
