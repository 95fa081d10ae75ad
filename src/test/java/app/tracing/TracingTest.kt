/*
 * Checks TraceSection and Preconditions against Robolectric's trace shadow. A section name of 124
 * or more characters comes back as its first 124 characters followed by "...", while a
 * 123-character name is kept as it is. Open sections are listed newest first. Async sections are
 * begun and ended by name and cookie, and checkState's message reaches the exception unchanged.
 */
package app.tracing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTrace

@RunWith(RobolectricTestRunner::class)
class TracingTest {

    @Test
    fun sectionsNestAndLongNamesAreCut() {
        val long = "x".repeat(200)
        // use ends the outer section when the block leaves, which the empty check after the block
        // confirms.
        TraceSection.begin("outer").use {
            TraceSection.beginSection(long)
            assertEquals(listOf("x".repeat(124) + "...", "outer"), ShadowTrace.getCurrentSections().toList())
            TraceSection.endSection()
        }
        assertEquals(0, ShadowTrace.getCurrentSections().size)

        TraceSection.beginAsyncSection("x".repeat(124), 7)
        assertEquals("x".repeat(124) + "...", ShadowTrace.getCurrentAsyncSections().single().sectionName)
        TraceSection.endAsyncSection("x".repeat(124), 7)
        assertEquals(0, ShadowTrace.getCurrentAsyncSections().size)
        assertEquals("x".repeat(123), truncated("x".repeat(123)))
    }

    /**
     * Returns the name the shadow recorded for a section that is begun and ended at once.
     */
    private fun truncated(name: String): String {
        TraceSection.beginSection(name)
        return ShadowTrace.getCurrentSections().first.also { TraceSection.endSection() }
    }

    @Test
    fun checkStateThrowsWithTheMessage() {
        Preconditions.checkState(true, "unused")
        assertEquals("bad", assertThrows(IllegalStateException::class.java) { Preconditions.checkState(false, "bad") }.message)
        // A null message becomes the text "null".
        assertEquals("null", assertThrows(IllegalStateException::class.java) { Preconditions.checkState(false, null) }.message)
    }
}
