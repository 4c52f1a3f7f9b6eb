/*
 * Describes one measured note: its total width and height plus a list of parts, each with its own
 * top offset and holding laid-out text, a table with column and row positions, or a code block.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.ui.text.TextLayoutResult

internal class NoteLayout(
    val width: Float,
    val height: Float,
    val parts: List<Part>,
) {

    sealed interface Part {
        val top: Float
    }

    class TextPart(
        override val top: Float,
        val text: LaidText,
    ) : Part

    class TablePart(
        override val top: Float,
        val width: Float,
        val columnLefts: List<Float>,
        val rowTops: List<Float>,
        val rowHeights: List<Float>,
        val cells: List<List<LaidText>>,
    ) : Part

    class CodePart(
        override val top: Float,
        val height: Float,
        val layout: TextLayoutResult,
    ) : Part
}
