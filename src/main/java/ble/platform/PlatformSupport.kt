package ble.platform

import ble.random.RandomSource
import ble.random.ThreadRandomSource

/**
 * Each call builds a new source; nothing here keeps or reuses it.
 */
object PlatformSupport {
    /**
     * The source behind [RandomSource.DefaultRandomSource]: a per-thread [java.util.Random].
     */
    fun createFallback(): RandomSource = ThreadRandomSource()
}
