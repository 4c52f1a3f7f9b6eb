/*
 * Memoizes note measurement, so that repeated requests with equal inputs reuse one NoteLayout
 * instead of measuring again.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit

/**
 * Caches measured note layouts by content, width, colors and text sizes. The whole cache is
 * cleared once it holds [MAX_CACHED] entries.
 */
internal class NoteLayouts {

    private val cache = HashMap<Key, NoteLayout>()

    fun layout(
        content: String,
        width: Float,
        colors: NoteColors,
        fontSize: TextUnit,
        lineHeight: TextUnit,
        textMeasurer: TextMeasurer,
        density: Density,
    ): NoteLayout {
        // Key is a data class, so lookups compare all five fields by value; the TextMeasurer and
        // Density are left out, so a change in only those returns the stored layout.
        val key = Key(content, width, colors, fontSize, lineHeight)
        cache[key]?.let { return it }

        // Clearing happens only on a miss and before the insert, so with 64 entries stored the
        // next new key leaves exactly one.
        if (cache.size >= MAX_CACHED) cache.clear()

        return measureNote(content, width, colors, fontSize, lineHeight, textMeasurer, density)
            .also { cache[key] = it }
    }

    private data class Key(
        val content: String,
        val width: Float,
        val colors: NoteColors,
        val fontSize: TextUnit,
        val lineHeight: TextUnit,
    )

    private companion object {
        const val MAX_CACHED = 64
    }
}
