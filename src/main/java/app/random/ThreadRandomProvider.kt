package app.random

import java.util.Random

class ThreadRandomProvider : RandomBytesProvider() {

    private val implStorage = RandomStorage()

    /**
     * Each read asks the storage again.
     */
    override val random: Random
        get() = implStorage.get()
}
