/*
 * Checks that ThreadRandomSource gives each thread its own Random, reused on the same thread, and
 * draws nextInt from it. Seeding the current thread's Random with 7 makes the next int match a
 * fresh Random(7). It also reads RandomSource's private static fallback by reflection and checks
 * its class.
 */
package ble.random

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.Random

class RandomSourceTest {

    @Test
    fun defaultSourceDrawsFromARandomPerThread() {
        val source = ThreadRandomSource()
        val here = source.random
        var there: Random? = null
        Thread { there = source.random }.apply { start(); join() }
        assertSame(here, source.random)
        assertNotSame(here, there)

        here.setSeed(7)
        assertEquals(Random(7).nextInt(), source.nextInt())

        val fallback = RandomSource::class.java.getDeclaredField("fallback").apply { isAccessible = true }
        assertEquals(ThreadRandomSource::class.java, fallback.get(null).javaClass)
    }
}
