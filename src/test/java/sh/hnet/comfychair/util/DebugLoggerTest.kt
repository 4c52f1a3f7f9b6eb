/*
 * Checks that DebugLogger is a switchable in-memory log. Calls made while it is disabled are
 * dropped, calls made while it is enabled become lines of exportToString, and turning it off
 * empties entries again. The logger is a shared singleton, so the @After hook switches it off
 * after every test to keep its state out of the next one.
 */
package sh.hnet.comfychair.util

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The debug log records only while enabled, and its export carries no prompt ids or error texts. */
class DebugLoggerTest {
    @After
    fun disable() = DebugLogger.setEnabled(false)

    @Test
    fun recordsRedactedLinesOnlyWhileEnabled() {
        DebugLogger.i("API", "not recorded")
        assertTrue(DebugLogger.entries.isEmpty())

        DebugLogger.setEnabled(true)
        val promptId = "3f2a9c1e-77aa-4c1b-9f00-0123456789ab"
        DebugLogger.i("API", "Prompt submitted (promptId: ${Obfuscator.promptId(promptId)})")
        DebugLogger.e("API", "Upload failed: ${Obfuscator.error(java.io.IOException("/home/ann/secret.png"))}")
        val exported = DebugLogger.exportToString().lines()
        assertEquals(2, exported.size)
        assertTrue(exported[0].contains(" I/API: Prompt submitted (promptId: prompt#"))
        // Only the exception's class name ends the line; the exception's message, which holds a
        // file path, does not appear.
        assertTrue(exported[1].endsWith(" E/API: Upload failed: IOException"))
        assertFalse(exported.any { it.contains(promptId) || it.contains("secret") })

        DebugLogger.setEnabled(false)
        assertTrue(DebugLogger.entries.isEmpty())
    }
}
