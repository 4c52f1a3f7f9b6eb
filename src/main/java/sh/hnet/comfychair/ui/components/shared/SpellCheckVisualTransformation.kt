package sh.hnet.comfychair.ui.components.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import kotlin.ranges.coerceIn

/**
 * A [VisualTransformation] that underlines the given (misspelled) ranges in the given color.
 * The underline is visual only - it never enters the underlying text/value.
 */
private class SpellCheckVisualTransformation(
    private val misspelledRanges: List<TextRange>,
    private val underlineColor: Color
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val styled = androidx.compose.ui.text.AnnotatedString.Builder(text).apply {
            misspelledRanges.forEach { range ->
                val start = range.start.coerceIn(0, text.length)
                // Ranges are clamped to the current text length. End is never below start, so a
                // range like 5..3 becomes 5..5.
                val end = range.end.coerceIn(start, text.length)
                // Empty or fully clamped ranges are skipped, so no zero-length style is added.
                if (start < end) {
                    addStyle(
                        SpanStyle(
                            color = underlineColor,
                            textDecoration = TextDecoration.Underline
                        ),
                        start,
                        end
                    )
                }
            }
        }.toAnnotatedString()

        // The identity mapping holds because only styles are added. Characters and length stay
        // unchanged, so cursor offsets map one to one.
        return TransformedText(styled, OffsetMapping.Identity)
    }
}
