package sh.hnet.comfychair.util

import java.util.Locale
import kotlin.math.roundToLong

/**
 * Pure signed-scale math for LoRA strengths.
 *
 * LoRA strengths live on a symmetric scale, [MIN] to [MAX]. The scale is viewed
 * through a ten-unit window whose bounds are multiples of ten (`-100 → -90` …
 * `90 → 100`).
 *
 * All stepping and re-centring clamps through [clamp], which also absorbs float
 * drift (e.g. `-0.1 + 0.1 == 0.0`), so persisted strengths stay clean. Kept free of
 * Android types so the logic is unit-testable.
 */
object LoraStrengthMath {
    /** Full scale, in strength units. */
    val MIN = -100.0
    /**
     * Window starts range from MIN to MAX - COARSE_STEP, i.e. -100 to 90.
     */
    val MAX = 100.0

    /** Coarse stepper increment in strength units. */
    const val COARSE_STEP = 10.0

    /** Fine stepper increment in strength units. */
    const val FINE_STEP = 0.1

    /**
     * Clamp to the full scale and round to two decimal places. This absorbs float dust
     * such as `0.1 + 0.2`, and normalises negative zero, so `-0` never reaches
     * the display or the workflow JSON.
     */
    fun clamp(value: Double): Double {
        // NaN makes roundToLong throw; infinities saturate and then clamp to MIN or MAX. Example:
        // 0.30000000000000004 → 30 → 0.3.
        val snapped = (value * 100.0).roundToLong() / 100.0
        return snapped.coerceIn(MIN, MAX).takeUnless { it == 0.0 } ?: 0.0
    }

    /**
     * Start of the ten-unit window containing [value] — a multiple of the coarse step.
     * Uses an epsilon so a value that lands on a boundary exactly belongs to the window
     * that starts there, not the one below, even with float error. Clamped so the window
     * stays on the scale.
     */
    fun windowFor(value: Double): Double {
        // Floor rounds toward negative infinity: 9.99 → 0, 10.0 → 10, -0.1 → -10.
        val start = kotlin.math.floor((value + 1e-9) / COARSE_STEP) * COARSE_STEP
        // A value of 100 maps to window 90, so the top window includes MAX.
        return start.coerceIn(MIN, MAX - COARSE_STEP).takeUnless { it == 0.0 } ?: 0.0
    }

    /** Whether the window can still move down — false once it starts at the scale's lower bound. */
    fun canStepDown(windowStart: Double): Boolean = windowStart > MIN

    /** Whether the window can still move up — false once it ends at the scale's upper bound. */
    fun canStepUp(windowStart: Double): Boolean = windowStart + COARSE_STEP < MAX

    /**
     * Step up one coarse increment. Moves the window up by the coarse step (staying on
     * the scale) and the value by the coarse step, capped at the new window's upper end.
     * Returns the new value and the new window start.
     */
    fun stepUp(value: Double, windowStart: Double): Pair<Double, Double> {
        val next = (windowStart + COARSE_STEP).coerceAtMost(MAX - COARSE_STEP)
        // Example: 5.5 in window 0 → (15.5, 10); 95 in window 90 → (100, 90), since the window is
        // already at the top.
        return clamp(minOf(next + COARSE_STEP, value + COARSE_STEP)) to next
    }

    /**
     * Step down one coarse increment — the mirror of [stepUp]. Moves the window down by
     * the coarse step (staying on the scale) and the value by the coarse step, kept at or
     * above the new window's start. Returns the new value and the new window start.
     */
    fun stepDown(value: Double, windowStart: Double): Pair<Double, Double> {
        val previous = (windowStart - COARSE_STEP).coerceAtLeast(MIN)
        // Example: 12.3 in window 10 → (2.3, 0); -95 in window -100 → (-100, -100).
        return clamp(maxOf(previous, value - COARSE_STEP)) to previous
    }

    /**
     * Map a slider position — an offset from the window start — to the strength it
     * selects, quantised to the fine-step grid.
     */
    fun fromSlider(windowStart: Double, relative: Double): Double =
        clamp(windowStart + (relative / FINE_STEP).roundToLong() * FINE_STEP)

    // The Unicode minus sign normalises to the ASCII hyphen and a comma to a dot.
    private fun normalize(text: String): String = text.trim()
        .replace('−', '-')
        .replace(',', '.')

    /** Output uses the proper minus sign. */
    private const val MINUS = '−'

    // Digits with an optional single leading minus and an optional fractional part.
    private val NUMBER = Regex("""^-?(\d+\.?\d*|\.\d+)$""")

    /**
     * An unfinished entry that can't be judged yet — empty, a lone minus, or a bare
     * decimal separator with or without a minus.
     */
    fun isIncomplete(text: String): Boolean = normalize(text) in setOf("", "-", ".", "-.")

    /**
     * Parse typed number text into a double. Accepts `.`/`,` and the Unicode minus sign.
     * Malformed input (`0.5.2`) returns null. The range is not checked here.
     */
    fun parse(text: String): Double? {
        val normalized = normalize(text)
        if (!NUMBER.matches(normalized)) return null
        // A very long digit string can yield Infinity, which isError reports as out of range.
        return normalized.toDoubleOrNull()
    }

    /** Error when the text is neither an in-range number nor an unfinished entry. */
    fun isError(text: String): Boolean =
        !isIncomplete(text) && parse(text).let { it == null || it < MIN || it > MAX }

    /**
     * Keep only characters that could form a number as typed — digits, a decimal
     * separator (`.` or `,`), and a minus sign as ASCII `-` or the Unicode minus `−`
     * (the form [format] emits). A malformed result is still caught by [isError].
     */
    fun filterInput(text: String): String = buildString {
        // isDigit also passes non-ASCII digits; the pattern's \d matches only 0-9, so parse
        // rejects them.
        text.forEach { ch ->
            if (ch.isDigit() || ch in ".,-−") append(ch)
        }
    }

    /**
     * Two-decimal display (`0.5` → `0.50`, `-0.4` → `−0.40`). Uses the proper minus sign.
     */
    fun format(value: Double): String {
        val clamped = clamp(value)
        // Locale.ROOT keeps the dot separator whatever the device locale; the sign is added
        // separately.
        val s = String.format(Locale.ROOT, "%.2f", kotlin.math.abs(clamped))
        // Checked after rounding, so -0.004 formats as 0.00 with no minus.
        return if (clamped < 0) MINUS + s else s
    }

    /**
     * Two-decimal plain form for the text field while editing: `0.5` → `0.50`, `-0.4` →
     * `-0.40`. Unlike [format], keeps the ASCII `-`, so the value parses back via [parse]
     * and is directly editable.
     */
    fun draftOf(value: Double): String = String.format(Locale.ROOT, "%.2f", clamp(value))

    /**
     * Render a window bound without a decimal part: 10.0 → "10", and -0.0 → "0".
     * Uses the proper minus sign for negatives.
     */
    fun formatBound(value: Double): String {
        // -0.0 rounds to 0 and prints unsigned; -90.0 → −90.
        val rounded = value.roundToLong()
        return if (rounded < 0) "$MINUS${-rounded}" else rounded.toString()
    }
}
