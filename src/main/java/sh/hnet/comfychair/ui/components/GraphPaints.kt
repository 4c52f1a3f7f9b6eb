/*
 * Anti-aliased paints for text, pills, badges and shadows, each with a fixed text size in pixels.
 * The bold paints share one 600-weight typeface, built once for each instance.
 */
package sh.hnet.comfychair.ui.components

import android.graphics.Paint
import android.graphics.Typeface

/**
 * Shared [Paint]s and fonts for the graph drawing code.
 */
internal class GraphPaints {
    /**
     * Weight 600, not italic; this weighted Typeface.create overload needs API 28 or higher.
     */
    private val semiBold: Typeface = Typeface.create(Typeface.DEFAULT, 600, false)

    val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 25f
        typeface = semiBold
    }
    val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 22f
    }
    val labelStrong = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 22f
        typeface = semiBold
    }
    val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 20f
    }
    val pillStrong = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 20f
        typeface = semiBold
    }
    val groupLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 24f
        typeface = semiBold
    }
    val noteTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 28f
        typeface = semiBold
    }
    /**
     * Sets no text size or typeface, so it keeps the Paint defaults.
     */
    val shadow = Paint(Paint.ANTI_ALIAS_FLAG)
    val badge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 22f
        typeface = semiBold
    }
    /**
     * Sets only the typeface; the text size is left at the Paint default.
     */
    val blockTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = semiBold
    }
}
