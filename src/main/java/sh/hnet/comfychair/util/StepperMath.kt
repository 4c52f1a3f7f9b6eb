package sh.hnet.comfychair.util

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Step/clamp math for editable numeric inputs. `min` may be `null`, in which case the
 * grid is anchored at 0 and there is no lower bound; a `null` max means no upper bound.
 * An unsteppable range (step <= 0, or max not above the anchor) tops out at max.
 */
object StepperMath {
    /**
     * Example: min 0, max 10, step 3 gives 9. Unsteppable ranges return max, raised to min if min
     * is larger.
     */
    fun top(min: BigDecimal?, max: BigDecimal?, step: BigDecimal): BigDecimal? {
        max ?: return null
        val anchor = min ?: BigDecimal.ZERO
        return if (step.signum() > 0 && max > anchor)
            anchor + (max - anchor).divide(step, 0, RoundingMode.FLOOR) * step
        else if (min != null) max.max(min) else max
    }

    /** Next value below, snapped onto the grid measured from min (or 0 for min-less
     *  inputs) — `null` means no further value exists at or above min. A value above
     *  [top] steps down to [top]; with step <= 0 the next value is min. */
    fun decrement(value: BigDecimal, min: BigDecimal?, max: BigDecimal?, step: BigDecimal): BigDecimal? {
        if (min != null && value <= min) return null
        top(min, max, step)?.let { top -> if (value > top) return top }
        if (step.signum() <= 0) return min
        val anchor = min ?: BigDecimal.ZERO
        // Example: with anchor 0 and step 3, 7 goes to 6, and 6 goes to 3, a full step.
        val stepped = (anchor + ((value - anchor).divide(step, 0, RoundingMode.CEILING) - BigDecimal.ONE) * step)
        return if (min != null) stepped.max(min) else stepped
    }

    /** Next value above, snapped onto the grid and capped at [top] — `null` means no
     *  further value exists. A value below min steps up to min; with step <= 0 the next
     *  value is [top]. */
    fun increment(value: BigDecimal, min: BigDecimal?, max: BigDecimal?, step: BigDecimal): BigDecimal? {
        val top = top(min, max, step)
        if (top != null && value >= top) return null
        if (min != null && value < min) return min
        // With no max, top is null, so no further value exists.
        if (step.signum() <= 0) return top
        val anchor = min ?: BigDecimal.ZERO
        // Example: with anchor 0 and step 3, 7 and 6 both go to 9, then the result is capped at
        // top.
        val stepped = (anchor + ((value - anchor).divide(step, 0, RoundingMode.FLOOR) + BigDecimal.ONE) * step)
        return top?.let { stepped.min(it) } ?: stepped
    }
}
