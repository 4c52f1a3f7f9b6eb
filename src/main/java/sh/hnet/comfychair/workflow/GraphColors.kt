package sh.hnet.comfychair.workflow

import androidx.compose.ui.graphics.Color
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Node title tints and slot colors for the graph, built in CIELCH and cached per
 * light/dark mode.
 */
object GraphColors {

    /** Fully resolved palette; lazily cached per mode by [palette]. */
    class Palette internal constructor(private val dark: Boolean) {
        /**
         * Built once per palette; a category missing from categorySources gets a null tint.
         */
        private val categories: Map<NodeCategory, Color?> =
            categorySources.mapValues { (_, source) -> titleTint(source, dark) }
        private val slots = ConcurrentHashMap<String, Any>()
        val positiveTint: Color? = titleTint(POSITIVE_SOURCE, dark)
        val negativeTint: Color? = titleTint(NEGATIVE_SOURCE, dark)

        fun categoryTint(category: NodeCategory): Color? = categories[category]

        /** Titles naming "positive" or "negative" take those tints; other nodes their category's. */
        fun titleTintOf(node: WorkflowNode): Color? {
            // Locale.ROOT keeps case mapping the same on every device. "positive" is tested first,
            // so a title holding both words takes the positive tint.
            val title = node.title.lowercase(Locale.ROOT)
            if (title.contains("positive")) return positiveTint
            if (title.contains("negative")) return negativeTint
            return categoryTint(node.category)
        }

        /** Cached per uppercased type; a gray type is cached as [NONE] and yields null. */
        fun slot(type: String?): Color? {
            if (type.isNullOrEmpty()) return null
            val key = type.uppercase(Locale.ROOT)
            // ConcurrentHashMap rejects null values, so gray types are stored as NONE. Racing
            // callers may compute one key twice, but they get equal colors.
            val cached = slots.getOrPut(key) { slotColor(key, dark) ?: NONE }
            return cached as? Color
        }
    }

    /**
     * One palette per mode is kept. Under a race, getOrPut may build a second Palette that is then
     * dropped.
     */
    fun palette(dark: Boolean): Palette = palettes.getOrPut(dark) {
        Palette(dark)
    }
    private val palettes = ConcurrentHashMap<Boolean, Palette>()

    /** Source colors of each node category's title tint. */
    private val categorySources = mapOf(
        NodeCategory.LOADER to 0xFF333355.toInt(),
        NodeCategory.ENCODER to 0xFF593930.toInt(),
        NodeCategory.SAMPLER to 0xFF665533.toInt(),
        NodeCategory.LATENT to 0xFF553355.toInt(),
        NodeCategory.PROCESS to 0xFF3F5159.toInt(),
        NodeCategory.INPUT to 0xFF335555.toInt(),
        NodeCategory.OUTPUT to 0xFF553355.toInt(),
    )

    /** Source colors for titles naming a positive or negative prompt. */
    private const val POSITIVE_SOURCE = 0xFF335533.toInt()
    private const val NEGATIVE_SOURCE = 0xFF553333.toInt()

    // ── Hue work: title tint + slot-color fallback hashing ──

    /**
     * Keeps the source color's hue at the theme's title tone (30 dark, 90 light) with
     * chroma capped at 36; near-gray sources get no tint.
     */
    private fun titleTint(source: Int, dark: Boolean): Color? {
        val (_, chroma, hue) = toLch(source)
        if (chroma < GREY_CHROMA) return null
        return fromLch(if (dark) 30.0 else 90.0, chroma.coerceAtMost(36.0), hue)
    }

    /**
     * The slot type's color at the theme's tone (75 dark, 40 light), chroma clamped to
     * 36..60. Unknown types hash a chroma-48 hue around the LCH wheel.
     */
    private fun slotColor(type: String, dark: Boolean): Color? {
        val known = slotSources[type]
        val (chroma, hue) = if (known != null) {
            val (_, kc, kh) = toLch(known)
            if (kc < GREY_CHROMA) return null   // near-gray sources get no color
            kc to kh
        } else {
            // floorMod keeps negative hash codes in 0..359, e.g. -10 becomes 350. String.hashCode
            // is fixed, so a type always gets the same hue.
            48.0 to Math.floorMod(type.hashCode(), 360).toDouble()
        }
        // The hashed chroma of 48 already lies inside 36..60. Only known sources are pulled into
        // that range, and their hue is kept.
        return fromLch(if (dark) 75.0 else 40.0, chroma.coerceIn(36.0, 60.0), hue)
    }

    // ── CIELAB math ──
    // Classic D65 CIELAB/CIELCH.

    private const val XN = 0.95047
    private const val YN = 1.0
    private const val ZN = 1.08883

    /** sRGB channel (0..255) → linear light. */
    private fun linear(channel: Int): Double {
        val v = channel / 255.0
        // The 0.04045 split is the sRGB transfer curve: linear near black, a 2.4 power above.
        return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }

    /** Linear light → gamma-encoded sRGB. */
    private fun gamma(v: Double): Double =
        if (v <= 0.0031308) v * 12.92 else 1.055 * v.pow(1 / 2.4) - 0.055

    // 0.008856… = (6/29)³, 903.296… = (29/3)³
    private fun f(t: Double): Double =
        if (t > 0.008856451679035631) cbrt(t) else (903.2962962962963 * t + 16.0) / 116.0

    /** CIELAB L*, chroma, hue degrees. */
    internal fun toLch(argb: Int): Triple<Double, Double, Double> {
        val r = linear((argb shr 16) and 0xff)
        val g = linear((argb shr 8) and 0xff)
        val b = linear(argb and 0xff)
        // With white, r = g = b = 1 gives Y = 1, fy = 1 and L* = 100.
        val fy = f((0.2126729 * r + 0.7151522 * g + 0.0721750 * b) / YN)
        val l = 116.0 * fy - 16.0
        val a = 500.0 * (f((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / XN) - fy)
        val bb = 200.0 * (fy - f((0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / ZN))
        var h = Math.toDegrees(atan2(bb, a))
        // atan2 returns -180..180 degrees; this shifts it into 0..360, e.g. -90 becomes 270.
        if (h < 0) h += 360.0
        return Triple(l, hypot(a, bb), h)
    }

    /** In-gamut gamma sRGB or null; [fromLch] bisects chroma to the boundary instead of
     *  clipping a channel. */
    private fun toRgb(l: Double, chroma: Double, h: Double): DoubleArray? {
        val a = chroma * cos(Math.toRadians(h))
        val bb = chroma * sin(Math.toRadians(h))
        val fy = (l + 16.0) / 116.0
        val x = XN * fInverse(fy + a / 500.0)
        val y = YN * fInverse(fy)
        val z = ZN * fInverse(fy - bb / 200.0)
        val lin = doubleArrayOf(
            3.2404542 * x - 1.5371385 * y - 0.4985314 * z,
            -0.9692660 * x + 1.8760108 * y + 0.0415560 * z,
            0.0556434 * x - 0.2040259 * y + 1.0572252 * z,
        )
        // The 1e-4 slack lets rounding at the gamut edge pass. coerceIn then clamps those small
        // overshoots.
        if (lin.any { it < -1e-4 || it > 1.0 + 1e-4 }) return null
        return DoubleArray(3) { i -> gamma(lin[i].coerceIn(0.0, 1.0)) }
    }

    /** CIELCH (L*, chroma, hue°) → sRGB, chroma reduced until the point is in gamut. */
    internal fun fromLch(tone: Double, chroma: Double, hue: Double): Color {
        val srgb = toRgb(tone, chroma, hue) ?: run {
            var low = 0.0; var high = chroma
            // Twenty halvings narrow the chroma to chroma/2^20, e.g. 36 to about 3.4e-5. low only
            // moves after a passing test, so toRgb(low) succeeds whenever it moved.
            repeat(20) { val mid = (low + high) / 2; if (toRgb(tone, mid, hue) != null) low = mid else high = mid }
            toRgb(tone, low, hue) ?: toRgb(tone, 0.0, hue)!!
        }
        // Each channel is already within 0..1, so the rounded values stay in 0..255.
        val (r, g, b) = srgb.map { (it * 255.0).roundToInt() }
        return Color(r, g, b)
    }

    private fun fInverse(t: Double): Double {
        val cube = t * t * t
        // This inverts f: the test on the cube matches f's test on t.
        return if (cube > 0.008856451679035631) cube else (116.0 * t - 16.0) / 903.2962962962963
    }

    /** Below this chroma a source counts as gray and gets no color. */
    private const val GREY_CHROMA = 8.0

    // ── Slot types (keys uppercased at lookup) ──
    private val slotSources = mapOf(
        "MODEL" to -5005861,
        "CLIP" to -11008,
        "CLIP_VISION" to -5711140,
        "CLIP_VISION_OUTPUT" to -5409710,
        "CONDITIONING" to -22223,
        "CONTROL_NET" to -9508937,
        "IMAGE" to -10177034,
        "LATENT" to -25351,
        "MASK" to -8271996,
        "STYLE_MODEL" to -3997778,
        "VAE" to -37266,
        "NOISE" to -5197648,
        "GUIDER" to -10027009,
        "SAMPLER" to -1264460,
        "SIGMAS" to -3276851,
        "TAESD" to -2309516,
        "AUDIO" to -12066865,
        "STRING" to -7675340,
        "INT" to -14063204,
        "FLOAT" to -6645143,
        "BOOLEAN" to -6184704,
    )
    /**
     * NONE is compared by identity only; "as? Color" in slot turns it into null.
     */
    private val NONE = Any()
}
