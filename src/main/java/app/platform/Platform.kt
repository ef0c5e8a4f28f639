/*
 * Gives the default random byte source, a per-thread provider, through one shared instance that
 * Java code reads as a static field.
 */
package app.platform

import app.random.BytesProvider
import app.random.ThreadRandomProvider

open class Platform {

    /**
     * Random bytes come from a Random kept per thread.
     */
    open fun defaultRandom(): BytesProvider = ThreadRandomProvider()

    companion object {
        @JvmField
        val IMPLEMENTATION: Platform = Platform()
    }
}
