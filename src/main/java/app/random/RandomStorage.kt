/*
 * Makes SecureRandom every thread's generator, so bytes come from a cryptographic source.
 */
package app.random

import java.security.SecureRandom
import java.util.Random

/**
 * Each thread gets its own Random on its first read.
 */
class RandomStorage : ThreadLocal<Random>() {
    override fun initialValue(): Random = SecureRandom()
}
