/*
 * Fills the given array from the subclass's Random and returns that same array.
 */
package app.random

import java.util.Random

abstract class RandomBytesProvider : BytesProvider() {

    override fun fillBytes(array: ByteArray): ByteArray {
        random.nextBytes(array)
        return array
    }

    abstract val random: Random
}
