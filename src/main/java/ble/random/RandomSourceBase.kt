package ble.random

import java.util.Random

/**
 * A [RandomSource] that draws every int from the [Random] its subclass provides.
 */
abstract class RandomSourceBase : RandomSource() {
    /**
     * Read on every nextInt, so a subclass may return a different Random per thread.
     */
    abstract val random: Random

    override fun nextInt(): Int = random.nextInt()
}
