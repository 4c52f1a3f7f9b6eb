package sh.hnet.comfychair.workflow

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Document
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/**
 * Parses markdown into styled content using CommonMark, rendered through Compose [AnnotatedString].
 *
 * Supports headings, lists, bold/italic, strikethrough, inline and block code, block quotes,
 * thematic breaks, tables, links (text only) and images (as a placeholder).
 */
object MarkdownParser {

    private val parser: Parser by lazy {
        Parser.builder()
            .extensions(listOf(StrikethroughExtension.create(), TablesExtension.create()))
            .build()
    }

    /** Parses [markdown] into a sequence of renderable [Block]s, sized relative to [baseFontSize]. */
    fun parseBlocks(markdown: String, baseFontSize: TextUnit): List<Block> {
        val ctx = RenderContext(baseFontSize)
        val blocks = mutableListOf<Block>()
        var builder = AnnotatedString.Builder()

        fun flush() {
            val annotated = builder.toAnnotatedString()
            val trimmed = annotated.text.trimEnd('\n').length
            // Only trailing newlines are cut. subSequence keeps the spans over the kept range, and
            // a run made only of newlines adds no block.
            if (trimmed > 0) blocks.add(Block.Text(annotated.subSequence(0, trimmed)))
            // A fresh builder means the next text block starts with no styles left open.
            builder = AnnotatedString.Builder()
        }

        // Only top-level nodes are walked here; nested content is reached through renderNode.
        var node = parser.parse(markdown).firstChild
        while (node != null) {
            when (node) {
                // Code blocks become their own blocks holding the trimmed source text.
                is FencedCodeBlock -> { flush(); blocks.add(Block.Code(node.literal.trimEnd())) }
                is IndentedCodeBlock -> { flush(); blocks.add(Block.Code(node.literal.trimEnd())) }
                // Tables become their own blocks; a table without a header is dropped.
                is TableBlock -> { flush(); tableOf(node, ctx)?.let { blocks.add(it) } }
                // Headings become whole blocks carrying their size scale.
                is Heading -> {
                    flush()
                    // Heading children are rendered without headingStyle; the size travels as the
                    // block's scale instead.
                    val title = AnnotatedString.Builder().also { renderChildren(it, node, ctx) }.toAnnotatedString()
                    blocks.add(Block.Heading(title, headingScale(node.level)))
                }
                else -> renderNode(builder, node, ctx)
            }
            node = node.next
        }
        flush() // flush the trailing run of text/styling
        return blocks
    }

    private class RenderContext(val baseFontSize: TextUnit) {
        /**
         * True while content is being appended onto a list item's line, where no new paragraph
         * style may be opened.
         */
        var inParagraph = false
    }

    /**
     * All four values are in em, relative to the current font size.
     */
    private const val LIST_LEVEL = 1.2f
    private const val LIST_INDENT = 0.8f
    private const val BULLET_HANG = 0.7f
    private const val NUMBER_HANG = 1.3f

    // Builds a table block from a TableBlock node: a header row plus data rows, each cell already
    // rendered to a styled AnnotatedString. Returns null for a header-less (malformed) table.
    private fun tableOf(table: TableBlock, ctx: RenderContext): Block.Table? {
        var header: List<AnnotatedString> = emptyList()
        var alignments: List<Alignment> = emptyList()
        val rows = mutableListOf<List<AnnotatedString>>()
        // Sections other than TableHead and TableBody are skipped.
        generateSequence(table.firstChild) { it.next }.forEach { section ->
            generateSequence(section.firstChild) { it.next }.filterIsInstance<TableRow>().forEach { tableRow ->
                val cells = cellsOf(ctx, tableRow)
                when (section) {
                    is TableHead -> {
                        // Each head row overwrites the header and the alignments, so the last head
                        // row wins.
                        header = cells.map { it.second }
                        alignments = cells.map { (cell, _) ->
                            when (cell.alignment) {
                                TableCell.Alignment.CENTER -> Alignment.CENTER
                                TableCell.Alignment.RIGHT -> Alignment.END
                                else -> Alignment.START
                            }
                        }
                    }
                    is TableBody -> rows.add(cells.map { it.second })
                }
            }
        }
        if (header.isEmpty()) return null
        // Rows can be ragged relative to the header; pad/trim so every row has exactly a cell per column.
        val columns = header.size
        // For example, with 3 header columns a 2-cell row gets one empty cell and a 4-cell row
        // loses its last cell.
        val normalized = rows.map { row -> List(columns) { i -> row.getOrNull(i) ?: AnnotatedString("") } }
        return Block.Table(alignments, header, normalized)
    }

    // Renders each cell of a row and pairs it with its source node (for alignment).
    private fun cellsOf(ctx: RenderContext, tableRow: TableRow): List<Pair<TableCell, AnnotatedString>> =
        generateSequence(tableRow.firstChild) { it.next }
            .filterIsInstance<TableCell>()
            .map { cell ->
                val cellBuilder = AnnotatedString.Builder().also { renderChildren(it, cell, ctx) }
                cell to cellBuilder.toAnnotatedString()
            }
            .toList()

    private fun renderNode(b: AnnotatedString.Builder, node: Node, ctx: RenderContext) {
        // Top-level headings and code blocks are taken by parseBlocks, so their branches here only
        // run when they are nested, for example inside a block quote.
        when (node) {
            is Document -> renderChildren(b, node, ctx)
            is Paragraph -> paragraph(b, ctx) { renderChildren(it, node, ctx) }
            is Heading -> paragraph(b, ctx) { p -> styled(p, headingStyle(node.level, ctx)) { renderChildren(it, node, ctx) } }
            is Text -> b.append(node.literal)
            is SoftLineBreak -> b.append(" ")
            is HardLineBreak -> b.append("\n")
            is Emphasis -> styled(b, SpanStyle(fontStyle = FontStyle.Italic)) { renderChildren(b, node, ctx) }
            is StrongEmphasis -> styled(b, SpanStyle(fontWeight = FontWeight.Bold)) { renderChildren(b, node, ctx) }
            is Strikethrough -> styled(b, SpanStyle(textDecoration = TextDecoration.LineThrough)) { renderChildren(b, node, ctx) }
            // Inline code is tagged with CODE_TAG and rendered in a monospace span.
            is Code -> b.pushStringAnnotation(CODE_TAG, "").also {
                // Pops run in reverse push order: the monospace style first, then the CODE_TAG
                // annotation, so the tag covers exactly the code text.
                b.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace)); b.append(node.literal); b.pop(); b.pop()
            }
            is BulletList, is OrderedList -> renderList(b, node, ctx, 0)
            is ListItem -> renderChildren(b, node, ctx)
            // Code blocks met while rendering inline content flow as a monospace paragraph.
            is FencedCodeBlock, is IndentedCodeBlock -> {
                // The cast holds because this branch only matches these two types.
                val code = if (node is FencedCodeBlock) node.literal else (node as IndentedCodeBlock).literal
                paragraph(b, ctx) {
                    b.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace))
                    b.append(code.trimEnd())
                    b.pop()
                }
            }
            // A blockquote is rendered as italic text (its > markers dropped); no indent or side bar.
            is BlockQuote -> styled(b, SpanStyle(fontStyle = FontStyle.Italic)) { renderChildren(b, node, ctx) }
            is ThematicBreak -> paragraph(b, ctx) { it.append("———") }
            is Link -> renderChildren(b, node, ctx)         // text only; the URL is dropped
            is Image -> b.append("[${node.title ?: "image"}]")
            else -> renderChildren(b, node, ctx)
        }
    }

    // Pushes a paragraph style (or joins the current line when inside a list) and runs `block`.
    private fun paragraph(
        b: AnnotatedString.Builder,
        ctx: RenderContext,
        style: ParagraphStyle = ParagraphStyle(),
        block: (AnnotatedString.Builder) -> Unit,
    ) {
        // Inside a list item, nested block content is joined to the item's line with a space
        // rather than opening its own paragraph style, so it stays under the item's indent.
        if (ctx.inParagraph) { b.append(" "); block(b) } else { b.pushStyle(style); block(b); b.pop() }
    }

    // Pushes a span style onto the builder, runs `block`, and pops it again.
    private fun styled(b: AnnotatedString.Builder, style: SpanStyle, block: (AnnotatedString.Builder) -> Unit) {
        b.pushStyle(style); block(b); b.pop()
    }

    private fun renderChildren(b: AnnotatedString.Builder, parent: Node, ctx: RenderContext) {
        var child = parent.firstChild
        while (child != null) { renderNode(b, child, ctx); child = child.next }
    }

    private fun renderList(b: AnnotatedString.Builder, list: Node, ctx: RenderContext, depth: Int) {
        val ordered = list is OrderedList
        // Bullet lists keep n at 1 but never show it; ordered lists count up from their start
        // number.
        var n = (list as? OrderedList)?.startNumber ?: 1
        var item = list.firstChild
        while (item != null) {
            if (item is ListItem) {
                var first = true
                var child = item.firstChild
                while (child != null) {
                    // Once inParagraph is set, a nested list is not rendered as indented items; it
                    // falls to the inline branch and its items run on the current line.
                    if ((child is BulletList || child is OrderedList) && !ctx.inParagraph) {
                        // A nested list: render its items at one deeper level.
                        renderList(b, child, ctx, depth + 1)
                    } else {
                        // The first child shows the bullet/number; any later block (another paragraph,
                        // a code block) in the same item is an indented continuation so it visually
                        // belongs to that item.
                        val marker = when {
                            !first -> ""
                            ordered -> "$n. "
                            else -> "•" + " "
                        }
                        val hang = if (ordered) NUMBER_HANG else BULLET_HANG
                        // For example, a depth-1 ordered item starts at 0.8 + 1.2 = 2.0em and
                        // wraps at 2.0 + 1.3 = 3.3em; a depth-0 bullet starts at 0.8em and wraps
                        // at 1.5em.
                        val itemStyle = ParagraphStyle(
                            textIndent = TextIndent(
                                firstLine = (LIST_INDENT + depth * LIST_LEVEL).em,
                                restLine = (LIST_INDENT + depth * LIST_LEVEL + hang).em,
                            ),
                        )
                        first = false
                        if (ctx.inParagraph) {
                            // Inline items are separated by a space and get no ParagraphStyle; the
                            // previous inParagraph value is saved so it can be restored after this
                            // child.
                            b.append(" "); b.append(marker); val wasInParagraph = ctx.inParagraph; ctx.inParagraph = true
                            when (child) {
                                is Paragraph -> renderChildren(b, child, ctx)
                                is FencedCodeBlock -> { b.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace)); b.append(child.literal.trimEnd()); b.pop() }
                                is IndentedCodeBlock -> { b.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace)); b.append(child.literal.trimEnd()); b.pop() }
                                else -> renderChildren(b, child, ctx)
                            }
                            ctx.inParagraph = wasInParagraph
                        } else {
                            // inParagraph is set while the item's content renders, so any
                            // Paragraph, Heading or code block below it joins this item's line
                            // instead of starting a new paragraph.
                            b.pushStyle(itemStyle); b.append(marker); val wasInParagraph = ctx.inParagraph; ctx.inParagraph = true
                            when (child) {
                                is Paragraph -> renderChildren(b, child, ctx)
                                is FencedCodeBlock -> { b.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace)); b.append(child.literal.trimEnd()); b.pop() }
                                is IndentedCodeBlock -> { b.pushStyle(SpanStyle(fontFamily = FontFamily.Monospace)); b.append(child.literal.trimEnd()); b.pop() }
                                else -> renderChildren(b, child, ctx)
                            }
                            ctx.inParagraph = wasInParagraph
                            // Closes the item's ParagraphStyle only after inParagraph is restored;
                            // every child gets its own push and pop, so continuations are separate
                            // paragraphs.
                            b.pop()
                        }
                    }
                    child = child.next
                }
                // The number advances only for ListItem children, once per item, no matter how
                // many blocks that item holds.
                n++
            }
            item = item.next
        }
    }

    private fun headingStyle(level: Int, ctx: RenderContext) =
        SpanStyle(fontSize = ctx.baseFontSize * headingScale(level), fontWeight = FontWeight.Bold)

    /**
     * Levels 4 and above use the base size; for example, a level-2 heading at a 16sp base is
     * 20.8sp.
     */
    private fun headingScale(level: Int) = when (level) { 1 -> 1.5f; 2 -> 1.3f; 3 -> 1.15f; else -> 1.0f }

    /** A parsed markdown block: rich text, a code block, a heading or a table. */
    interface Block {
        data class Text(val text: AnnotatedString) : Block
        data class Code(val text: String) : Block
        data class Heading(val text: AnnotatedString, val scale: Float) : Block
        data class Table(
            val alignments: List<Alignment>,
            val header: List<AnnotatedString>,
            val rows: List<List<AnnotatedString>>,
        ) : Block
    }

    /** Horizontal alignment of a table column, taken from the markdown `:---`/`:---:`/`---:` markers. */
    enum class Alignment { START, CENTER, END }

    /** String-annotation tag marking an inline code span. */
    const val CODE_TAG = "code"
}
