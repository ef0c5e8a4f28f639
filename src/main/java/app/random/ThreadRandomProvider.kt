package app.random

import java.util.Random

class ThreadRandomProvider : RandomBytesProvider() {

    private val implStorage = RandomStorage()

    /**
     * Each read asks the storage again, and the cast fails unless it holds a Random.
     */
    override val random: Random
        get() = implStorage.get() as Random
}
