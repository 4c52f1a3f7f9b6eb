/*
 * Checks LoraStrengthMath in two parts. The first covers windows of width 10 aligned to multiples
 * of 10 within ±100, and coarse steps that move a value and its window together. The second covers
 * how typed strength text is parsed, judged incomplete or erroneous, filtered and formatted.
 */
package sh.hnet.comfychair.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoraStrengthMathTest {
    @Test
    fun windowsAndCoarseStepsStayOnTheScale() {
        // 9.99 lies in window [0, 10) and -0.1 in [-10, 0); 100.0 gives 90 because no window
        // starts above 90.
        assertEquals(0.0, LoraStrengthMath.windowFor(9.99), 0.0)
        assertEquals(10.0, LoraStrengthMath.windowFor(10.0), 0.0)
        assertEquals(-10.0, LoraStrengthMath.windowFor(-0.1), 0.0)
        assertEquals(90.0, LoraStrengthMath.windowFor(100.0), 0.0)
        // A step adds 10 to both value and window start, so 5.5 in window 0 becomes 15.5 in window
        // 10. From window 90 the value is held at 100 and the window stays at 90.
        assertEquals(15.5 to 10.0, LoraStrengthMath.stepUp(5.5, 0.0))
        assertEquals(100.0 to 90.0, LoraStrengthMath.stepUp(95.0, 90.0))
        assertEquals(-100.0 to -100.0, LoraStrengthMath.stepDown(-95.0, -100.0))
        assertFalse(LoraStrengthMath.canStepUp(90.0))
        assertTrue(LoraStrengthMath.canStepDown(-90.0))
        // The slider result is rounded, so floating noise such as 0.30000000000000004 comes back
        // as 0.3.
        assertEquals(0.3, LoraStrengthMath.fromSlider(0.0, 0.30000000000000004), 0.0)
    }

    @Test
    fun typedTextIsParsedJudgedAndFormatted() {
        // Parsing accepts a Unicode minus, a comma decimal separator and surrounding spaces.
        assertEquals(-0.5, LoraStrengthMath.parse(" −0,5 ")!!, 0.0)
        assertNull(LoraStrengthMath.parse("0.5.2"))
        assertTrue(LoraStrengthMath.isIncomplete("-."))
        assertFalse(LoraStrengthMath.isError("-"))
        assertTrue(LoraStrengthMath.isError("100.5"))
        assertEquals("1.5", LoraStrengthMath.filterInput("1a.5"))
        // format uses a typographic minus and two decimals, and -0.004 rounds to zero without a
        // sign. draftOf keeps an ASCII minus for editing.
        assertEquals("−0.40", LoraStrengthMath.format(-0.4))
        assertEquals("0.00", LoraStrengthMath.format(-0.004))
        assertEquals("-0.40", LoraStrengthMath.draftOf(-0.4))
        assertEquals("−90", LoraStrengthMath.formatBound(-90.0))
    }
}
