/*
 * Loads the qaxjni native library on first use of the object and exposes its one cipher call.
 */
package com.valvonex.sdwan

/**
 * Native cipher that CipherUtils uses below Android O. Its library is not part of this tree.
 */
object QaxJNI {
    init {
        System.loadLibrary("qaxjni")
    }

    /**
     * mode is 1 to encrypt and 0 to decrypt.
     */
    external fun cipher(key: ByteArray, iv: ByteArray, input: ByteArray, keyType: String, mode: Int): ByteArray
}
