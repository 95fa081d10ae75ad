/*
 * Checks that BleLogger sends each level to the installed handler as the level name plus the
 * message, and writes nothing under the tag LibBleConnect. After the handler is cleared with null,
 * each message goes to that tag instead, and the old handler receives nothing.
 */
package ble.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BleLoggerTest {

    @Test
    fun eachLevelReachesTheHandlerElseTheLog() {
        val lines = mutableListOf<String>()
        BleLogger.setHandler { level, message -> lines += "$level $message" }
        BleLogger.info("a")
        BleLogger.debug("b")
        BleLogger.error("c")
        assertEquals(listOf("info a", "debug b", "error c"), lines)
        assertEquals(0, ShadowLog.getLogsForTag("LibBleConnect").size)

        BleLogger.setHandler(null)
        BleLogger.info("a")
        BleLogger.debug("b")
        BleLogger.error("c")
        assertEquals(listOf("a", "b", "c"), ShadowLog.getLogsForTag("LibBleConnect").map { it.msg })
        assertEquals(3, lines.size)
    }
}
