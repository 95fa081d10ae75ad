/*
 * Declares an integer source whose companion, the default, forwards each nextInt call to a
 * platform-created fallback.
 */
package ble.random

import ble.platform.PlatformSupport
import java.io.Serializable

abstract class RandomSource {
    abstract fun nextInt(): Int

    companion object DefaultRandomSource : RandomSource(), Serializable {

        override fun nextInt(): Int = fallback.nextInt()

        private val fallback: RandomSource = PlatformSupport.createFallback()

    }
}
