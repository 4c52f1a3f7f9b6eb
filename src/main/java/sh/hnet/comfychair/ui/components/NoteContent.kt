/*
 * Turns a markdown note body into a positioned layout, then draws that layout. measureNote parses
 * the text into blocks and stacks them top to bottom, with gaps between them. Each block becomes a
 * text, code or table part, and each part's top is measured from the note's top. drawNoteContent
 * then walks those parts and shifts each one by the origin it is given. Inline code backgrounds
 * are computed once, when text is wrapped in LaidText, and drawLaidText paints them beneath the
 * text. Measuring must happen before drawing, and the same measured layout can be drawn any number
 * of times.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import sh.hnet.comfychair.workflow.MarkdownParser

/**
 * Block-by-block measuring and drawing of the markdown note body.
 */

private const val BLOCK_GAP = 12f
/**
 * Inset of code text inside its box on every side, so a code box is twice this taller than its
 * text.
 */
private const val CODE_PADDING = 12f
/**
 * Horizontal padding on each side of a cell; every column width includes twice this.
 */
private const val CELL_PADDING_H = 8f
private const val CELL_PADDING_V = 6f
// Gap above a heading that follows another block
private const val HEADING_GAP_ABOVE = 20f
// Gap between a heading and the block right after it
private const val HEADING_GAP_BELOW = 4f
/**
 * Stroke widths of the lines drawn under rows; the thicker one goes under the header row.
 */
private const val ROW_RULE = 1f
private const val HEADER_RULE = 2f
// Smallest scale a code block is shrunk to so that its lines fit
private const val CODE_MIN_SCALE = 0.6f
/**
 * Inline code box sizing: it is widened by the padding on both sides and pulled in by the inset
 * from the line's top and bottom.
 */
private const val CODE_AREA_PADDING = 3f
private const val CODE_AREA_CORNER = 5f
private const val CODE_AREA_INSET = 1f
private const val CODE_CORNER = 8f

/**
 * Inline code boxes share the text layout's own coordinates, so drawing them at the same origin as
 * the text lines them up.
 */
class LaidText(val layout: TextLayoutResult) {
    // Background boxes of inline code, derived once from the "code" string annotations
    val codeAreas: List<Rect> = codeAreasOf(layout)
}

/**
 * width is the width that was passed to measureNote, and height is the total stacked height of all
 * blocks. Parts are in top to bottom order.
 */
class NoteLayout(val width: Float, val height: Float, val parts: List<Part>) {
    sealed class Part {
        abstract val top: Float
    }
    class TextPart(override val top: Float, val text: LaidText) : Part()
    /**
     * height is the whole box, padding included, not just the text.
     */
    class CodePart(override val top: Float, val height: Float, val layout: TextLayoutResult) : Part()
    /**
     * columnLefts and rowTops are measured from the table's own left and top edges. width is the
     * sum of the column widths and can be narrower than the note.
     */
    class TablePart(
        override val top: Float,
        val width: Float,
        val columnLefts: List<Float>,
        val rowTops: List<Float>,
        val rowHeights: List<Float>,
        // cells[row][column]; row 0 is the header
        val cells: List<List<LaidText>>
    ) : Part()
}

/**
 * measureTable builds a table at top 0, and this places it at the running y. The lists are reused,
 * not rebuilt.
 */
private fun copyAt(part: NoteLayout.TablePart, top: Float) = NoteLayout.TablePart(
    top, part.width, part.columnLefts, part.rowTops, part.rowHeights, part.cells
)

internal fun measureNote(
    content: String,
    width: Float,
    colors: NoteColors,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    textMeasurer: TextMeasurer,
    density: Density
): NoteLayout {
    val textStyle = TextStyle(
        color = colors.text,
        fontSize = fontSize,
        lineHeight = lineHeight
    )
    val parts = mutableListOf<NoteLayout.Part>()
    // Running bottom edge of the stack so far; it becomes the note height.
    var y = 0f
    var lastWasHeading = false
    for (block in MarkdownParser.parseBlocks(content, fontSize)) {
        if (parts.isNotEmpty()) {
            // The first block gets no gap. A heading always gets the large gap, even right after
            // another heading. The block right after a heading gets the small gap, and every other
            // block gets BLOCK_GAP.
            y += when {
                block is MarkdownParser.Block.Heading -> HEADING_GAP_ABOVE
                lastWasHeading -> HEADING_GAP_BELOW
                else -> BLOCK_GAP
            }
        }
        lastWasHeading = block is MarkdownParser.Block.Heading
        when (block) {
            is MarkdownParser.Block.Heading -> {
                val result = textMeasurer.measure(
                    text = block.text,
                    style = textStyle.copy(
                        fontSize = fontSize * block.scale,
                        fontWeight = FontWeight.Bold,
                        lineHeight = lineHeight * block.scale
                    ),
                    constraints = Constraints(maxWidth = width.toInt().coerceAtLeast(1))
                )
                parts += NoteLayout.TextPart(y, LaidText(result))
                y += result.size.height
            }
            is MarkdownParser.Block.Text -> {
                val result = textMeasurer.measure(
                    text = block.text,
                    style = textStyle,
                    constraints = Constraints(maxWidth = width.toInt().coerceAtLeast(1))
                )
                parts += NoteLayout.TextPart(y, LaidText(result))
                y += result.size.height
            }
            is MarkdownParser.Block.Code -> {
                // Text area inside the code box; it is clamped to at least 1 so the constraints
                // below stay valid.
                val boxInner = (width - 2 * CODE_PADDING).coerceAtLeast(1f)
                val codeStyle = textStyle.copy(fontFamily = FontFamily.Monospace)
                // Wide code shrinks instead of wrapping: measured at full size first, then
                // scaled down (not below CODE_MIN_SCALE) if it is wider than the box
                val lineWidth = textMeasurer.measure(
                    text = block.text,
                    style = codeStyle
                ).size.width.toFloat()
                // Example: with boxInner 300, a 400-wide line gets scale 0.75. A 1000-wide line
                // would get 0.3, which is raised to 0.6, so it stays wider than the box and wraps
                // at boxInner.
                val scale = if (lineWidth <= boxInner) 1f
                    else (boxInner / lineWidth).coerceAtLeast(CODE_MIN_SCALE)
                val result = textMeasurer.measure(
                    text = block.text,
                    style = codeStyle.copy(
                        fontSize = fontSize * scale,
                        lineHeight = lineHeight * scale
                    ),
                    constraints = Constraints(maxWidth = boxInner.toInt())
                )
                val boxHeight = result.size.height + 2 * CODE_PADDING
                parts += NoteLayout.CodePart(y, boxHeight, result)
                y += boxHeight
            }
            is MarkdownParser.Block.Table -> {
                val table = measureTable(block, width, textStyle, textMeasurer)
                parts += copyAt(table, y)
                // Table height is the bottom of its last row. The header is always a row, so the
                // lists are never empty.
                y += table.rowTops.last() + table.rowHeights.last()
            }
        }
    }
    return NoteLayout(width, y, parts)
}

private fun measureTable(
    table: MarkdownParser.Block.Table,
    width: Float,
    textStyle: TextStyle,
    textMeasurer: TextMeasurer
): NoteLayout.TablePart {
    val headerStyle = textStyle.copy(fontWeight = FontWeight.Bold)
    val rows = buildList {
        add(table.header)
        addAll(table.rows)
    }
    // The header's cell count sets the number of columns, and every row is read by index up to
    // that count.
    val columnCount = table.header.size
    // A column's natural width is its widest cell, with the header measured in bold, plus
    // horizontal padding on both sides.
    val naturalWidths = List(columnCount) { column ->
        rows.withIndex().maxOf { (rowIndex, row) ->
            textMeasurer.measure(
                text = row[column],
                style = if (rowIndex == 0) headerStyle else textStyle
            ).size.width.toFloat()
        } + 2 * CELL_PADDING_H
    }
    // Example: width 300 with natural widths 50, 200 and 250 gives cap 50, so each column is
    // guaranteed 50. The excesses are 0, 150 and 200, summing to 350, and 150 width is left over.
    // The columns come out at 50, about 114.3 and about 135.7, which together fill 300 exactly.
    val columnWidths = if (naturalWidths.sum() <= width) {
        naturalWidths
    } else {
        // Each column keeps up to half of an equal share; the remaining width is
        // split in proportion to how much each column exceeds that
        val cap = width / columnCount * 0.5f
        val guaranteed = naturalWidths.map { minOf(it, cap) }
        val excess = naturalWidths.zip(guaranteed) { natural, gib -> natural - gib }
        // Guards the division against a zero excess sum.
        val excessSum = excess.sum().coerceAtLeast(1f)
        guaranteed.zip(excess) { gib, ex -> gib + ex * (width - guaranteed.sum()) / excessSum }
    }
    // Each column's left edge is the running sum of the widths before it.
    val columnLefts = buildList {
        var x = 0f
        columnWidths.forEach { add(x); x += it }
    }
    val cells = rows.mapIndexed { rowIndex, row ->
        row.mapIndexed { column, text ->
            val align = when (table.alignments.getOrNull(column)) {
                MarkdownParser.Alignment.CENTER -> TextAlign.Center
                MarkdownParser.Alignment.END -> TextAlign.End
                else -> TextAlign.Start
            }
            LaidText(
                textMeasurer.measure(
                    text = text,
                    style = (if (rowIndex == 0) headerStyle else textStyle)
                        .copy(textAlign = align),
                    constraints = Constraints.fixedWidth(
                        (columnWidths[column] - 2 * CELL_PADDING_H).toInt().coerceAtLeast(1)
                    )
                )
            )
        }
    }
    // Row height is the tallest cell in the row plus vertical padding.
    val rowHeights = cells.map { row -> row.maxOf { it.layout.size.height } + 2 * CELL_PADDING_V }
    val rowTops = buildList {
        var y = 0f
        rowHeights.forEach { add(y); y += it }
    }
    // Top is 0 here; copyAt moves the table to its real position in the note.
    return NoteLayout.TablePart(0f, columnWidths.sum(), columnLefts, rowTops, rowHeights, cells)
}

/**
 * left and top place the note's origin, and each part is drawn at that origin plus its own top.
 */
fun DrawScope.drawNoteContent(
    layout: NoteLayout,
    left: Float,
    top: Float,
    colors: NoteColors,
    alpha: Float
) {
    for (part in layout.parts) {
        val y = top + part.top
        when (part) {
            is NoteLayout.TextPart ->
                drawLaidText(part.text, Offset(left, y), colors.codeBackground, alpha)
            is NoteLayout.CodePart -> {
                // The code box spans the full note width, however narrow the scaled text is.
                drawRoundRect(
                    color = colors.codeBackground,
                    topLeft = Offset(left, y),
                    size = Size(layout.width, part.height),
                    cornerRadius = CornerRadius(CODE_CORNER, CODE_CORNER),
                    alpha = alpha
                )
                drawText(
                    textLayoutResult = part.layout,
                    topLeft = Offset(left + CODE_PADDING, y + CODE_PADDING),
                    alpha = alpha
                )
            }
            is NoteLayout.TablePart -> part.cells.forEachIndexed { rowIndex, row ->
                val rowTop = y + part.rowTops[rowIndex]
                row.forEachIndexed { column, cell ->
                    drawLaidText(
                        cell,
                        Offset(
                            left + part.columnLefts[column] + CELL_PADDING_H,
                            rowTop + CELL_PADDING_V
                        ),
                        colors.codeBackground,
                        alpha
                    )
                }
                // Lines go under every row except the last, so the table has no bottom border; the
                // line under the header is thicker.
                if (rowIndex < part.cells.lastIndex) {
                    val ruleY = rowTop + part.rowHeights[rowIndex]
                    drawLine(
                        colors.rule,
                        Offset(left, ruleY),
                        Offset(left + part.width, ruleY),
                        strokeWidth = if (rowIndex == 0) HEADER_RULE else ROW_RULE,
                        alpha = alpha
                    )
                }
            }
        }
    }
}

/**
 * Backgrounds are drawn first so the text lands on top of them.
 */
private fun DrawScope.drawLaidText(
    text: LaidText,
    origin: Offset,
    codeBackground: Color,
    alpha: Float
) {
    for (area in text.codeAreas) {
        drawRoundRect(
            color = codeBackground,
            topLeft = origin + area.topLeft,
            size = area.size,
            cornerRadius = CornerRadius(CODE_AREA_CORNER, CODE_AREA_CORNER),
            alpha = alpha
        )
    }
    drawText(textLayoutResult = text.layout, topLeft = origin, alpha = alpha)
}

/**
 * The background boxes of the "code" annotated ranges, one per line. A code range may wrap
 * over several lines, so each line only gets the part of the range that lies on it. The box
 * spans from the first to the last character of that part. Empty line parts get no box.
 */
private fun codeAreasOf(layout: TextLayoutResult): List<Rect> =
    layout.layoutInput.text.getStringAnnotations("code", 0, layout.layoutInput.text.length)
        .flatMap { annotation ->
            if (annotation.end <= annotation.start) emptyList()
            else (layout.getLineForOffset(annotation.start)
                    ..layout.getLineForOffset(annotation.end - 1)).map { line ->
                val start = maxOf(annotation.start, layout.getLineStart(line))
                // visibleEnd leaves trailing whitespace out of the line end, so a box does not
                // stretch over spaces where the line wraps.
                val end = minOf(annotation.end, layout.getLineEnd(line, visibleEnd = true))
                // A line whose share of the range is only trailing whitespace yields null, and
                // that entry is dropped by filterNotNull.
                if (end <= start) null
                else {
                    // Taking the minimum and maximum of the first and last character boxes gives
                    // the right edges whichever way the text runs.
                    val first = layout.getBoundingBox(start)
                    val last = layout.getBoundingBox(end - 1)
                    Rect(
                        left = minOf(first.left, last.left) - CODE_AREA_PADDING,
                        top = layout.getLineTop(line) + CODE_AREA_INSET,
                        right = maxOf(first.right, last.right) + CODE_AREA_PADDING,
                        bottom = layout.getLineBottom(line) - CODE_AREA_INSET
                    )
                }
            }
        }.filterNotNull()
