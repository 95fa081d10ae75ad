/*
 * Supplies RandomSourceBase a Random fetched from RandomStore on every access.
 */
package ble.random

import java.util.Random

class ThreadRandomSource : RandomSourceBase() {

    private val implStorage: RandomStore = RandomStore()

    override val random: Random
        get() = implStorage.get()
}
