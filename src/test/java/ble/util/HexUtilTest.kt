/*
 * Checks that toHex writes each byte, signed or not, as two uppercase digits, and that an empty
 * array still gets the optional 0x prefix.
 */
package ble.util

import org.junit.Assert.assertEquals
import org.junit.Test

class HexUtilTest {

    @Test
    fun bytesBecomeTwoUppercaseDigitsEach() {
        val bytes = byteArrayOf(0x00, 0x0A, 0x7F, 0x80.toByte(), 0xFF.toByte())
        assertEquals("000A7F80FF", HexUtil.toHex(bytes))
        assertEquals("0x000A7F80FF", HexUtil.toHex(bytes, withPrefix = true))
        assertEquals("", HexUtil.toHex(ByteArray(0)))
        assertEquals("0x", HexUtil.toHex(ByteArray(0), true))
    }
}
