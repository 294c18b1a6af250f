package random

import java.util.Random

/**
 * Implementation of [RandomProvider] that returns thread local [Random]
 * instances.
 */
class ThreadLocalRandomProvider() : RandomProvider() {
    private val implStorage: ThreadLocal<Random> = RandomStorage()

    override fun random(): Random {
        // Each thread gets its own Random from this ThreadLocal, so callers never share an
        // instance across threads.
        return implStorage.get()!!
    }
}
