/*
 * Checks StepperMath on BigDecimal values. Steps move along a grid anchored at min, or at 0 when
 * there is no min, and stop at the highest grid point not above max. A step returns null when no
 * move is possible, and a value outside the range is pulled back in.
 */
package sh.hnet.comfychair.util

import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StepperMathTest {
    private fun d(v: String) = BigDecimal(v)

    @Test
    fun stepsSnapOntoTheGridFromMinAndStopAtTheTop() {
        assertEquals(d("9"), StepperMath.top(d("0"), d("10"), d("3")))
        // On the grid 0, 3, 6, 9 with max 10, up from 7 reaches 9, and up from 9 finds no grid
        // point at or below 10, so it gives null.
        assertEquals(d("9"), StepperMath.increment(d("7"), d("0"), d("10"), d("3")))
        assertNull(StepperMath.increment(d("9"), d("0"), d("10"), d("3")))
        assertEquals(d("6"), StepperMath.decrement(d("7"), d("0"), d("10"), d("3")))
        assertEquals(d("3"), StepperMath.decrement(d("6"), d("0"), d("10"), d("3")))
        assertNull(StepperMath.decrement(d("0"), d("0"), d("10"), d("3")))
    }

    @Test
    fun outOfRangeValuesComeBackIntoRange() {
        assertEquals(d("2"), StepperMath.increment(d("-5"), d("2"), d("10"), d("1")))
        // 50 is above max, so decrementing lands on the top grid point 9 rather than on 47.
        assertEquals(d("9"), StepperMath.decrement(d("50"), d("0"), d("10"), d("3")))
        // No max: increments never stop; no min: the grid is anchored at 0.
        assertEquals(d("12"), StepperMath.increment(d("10"), null, null, d("4")))
        assertEquals(d("-4"), StepperMath.decrement(d("-1"), null, null, d("4")))
    }
}
