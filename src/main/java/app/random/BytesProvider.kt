/*
 * Defines a source that fills a byte array in place and returns that same array; DEFAULT forwards
 * every call to the one implementation that Platform.IMPLEMENTATION.defaultRandom() gives when the
 * companion is first initialized.
 */
package app.random

import app.platform.Platform

abstract class BytesProvider {

    class DelegatingProvider : BytesProvider() {

        override fun fillBytes(array: ByteArray): ByteArray {
            return provider.fillBytes(array)
        }
    }

    abstract fun fillBytes(array: ByteArray): ByteArray

    companion object {
        @JvmField
        val DEFAULT: DelegatingProvider = DelegatingProvider()

        // 平台提供的默认实现
        private val provider: BytesProvider = Platform.IMPLEMENTATION.defaultRandom()
    }
}
