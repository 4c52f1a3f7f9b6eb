package sh.hnet.comfychair.ui.components

import android.graphics.Paint
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb

private const val GLASS_BLUR = 10f
private const val GLASS_LAYER_SCALE = 2f

private val WIRE_PLAIN = WireEmphasis(aMul = 0.0f, width = 4f)
private val WIRE_FOCUSED = WireEmphasis(aMul = 0.0f, width = 6f)
private val WIRE_RECEDED = WireEmphasis(aMul = 1.0f, width = 4f)

/** Background fill color that fits the current theme. */
@Composable
fun graphCanvasColor(): Color {
    val colorScheme = MaterialTheme.colorScheme
    // A surface luminance below 0.5 is treated as a dark theme.
    return if (colorScheme.surface.luminance() < 0.5f) {
        colorScheme.surfaceContainerLowest
    } else {
        colorScheme.surfaceDim
    }
}

/** Drop shadow whose blur, offset and opacity grow with [scale] and [level]. */
private fun Paint.setElevationShadow(
    colors: CanvasColors,
    alpha: Float,
    scale: Float = 1f,
    level: Float = 1f,
) {
    // With scale 2, level 1 and alpha 1, this gives blur 8, y-offset 4 and shadow alpha 0.3.
    setShadowLayer(
        4f * scale * level,
        0f,
        scale * 2f * level,
        (colors.shadow.copy(alpha = alpha * 0.3f * level)).toArgb()
    )
}

/** Baseline that vertically centers text drawn with this paint on [centerY]. */
private fun Paint.baselineFor(centerY: Float): Float {
    val fm = fontMetrics
    // Ascent is negative and descent positive, so this shifts the baseline down by half the glyph
    // box: ascent -30 and descent 8 at center 50 give baseline 61.
    return centerY - (fm.ascent + fm.descent) / 2f
}
