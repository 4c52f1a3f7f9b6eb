/*
 * Checks that MarkdownParser.parseBlocks splits markdown into heading, styled text, code and table
 * blocks, given a base font size in sp.
 */
package sh.hnet.comfychair.workflow

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MarkdownParserTest {
    @Test
    fun splitsMarkdownIntoHeadingTextCodeAndTableBlocks() {
        val blocks = MarkdownParser.parseBlocks(
            "# Title\n\nSome **bold** text\n\n```\ncode here\n```\n\n| a | b |\n|---|--:|\n| 1 | 2 |\n",
            14.sp,
        )
        val heading = blocks[0] as MarkdownParser.Block.Heading
        assertEquals("Title", heading.text.text)
        // A level-one heading is scaled by 1.5 over the base size.
        assertEquals(1.5f, heading.scale)
        val text = blocks[1] as MarkdownParser.Block.Text
        assertEquals("Some bold text", text.text.text)
        // The asterisks are removed, and a bold span covers exactly the word "bold".
        assertTrue(text.text.spanStyles.any { it.item.fontWeight == FontWeight.Bold && text.text.text.substring(it.start, it.end) == "bold" })
        assertEquals(MarkdownParser.Block.Code("code here"), blocks[2])
        val table = blocks[3] as MarkdownParser.Block.Table
        // The "--:" marker makes the second column end-aligned.
        assertEquals(MarkdownParser.Alignment.END, table.alignments[1])
        assertEquals(4, blocks.size)
    }
}
