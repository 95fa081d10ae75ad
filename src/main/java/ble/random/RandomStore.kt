package ble.random

import java.util.Random

/**
 * Holds one [Random] per thread, created on that thread's first [get].
 */
class RandomStore {
    /**
     * Each thread gets its own Random, so no two threads ever share one instance.
     */
    private val local: ThreadLocal<Random> = ThreadLocal.withInitial { Random() }

    fun get(): Random = local.get()
}
