/*
 * Parses plain release-note text into a Changelog made of an optional version, taken from the
 * first version-like line, and sections titled by lines ending in a colon. parse reads the lines
 * once while tracking the current title, block list and two continuation flags, and finishSection
 * drops sections that have no blocks.
 */
package sh.hnet.comfychair.util

/**
 * Read-only presentation model for release notes.
 * Unsupported markup stays literal instead of losing user-authored text.
 */
data class Changelog(val version: String?, val sections: List<Section>) {
    data class Section(val title: String?, val blocks: List<Block>)

    sealed interface Block {
        data class Item(val text: String) : Block
        data class Paragraph(val text: String) : Block
    }

    /**
     * Counts only Item blocks across all sections, so paragraphs are excluded.
     */
    val itemCount: Int get() = sections.sumOf { section -> section.blocks.count { it is Block.Item } }

    companion object {
        /**
         * At least one dotted group is needed: "v1.2.3-beta" yields "1.2.3-beta", while "1" does
         * not match.
         */
        private val VERSION = Regex("""^v?(\d+(\.\d+){1,3}[\w.-]*)$""", RegexOption.IGNORE_CASE)
        private val BULLETS = listOf("- ", "* ", "\u2022 ")

        fun parse(text: String): Changelog {
            val sections = mutableListOf<Section>()
            var title: String? = null
            var blocks = mutableListOf<Block>()
            var version: String? = null
            var continueItem = false
            var continueParagraph = false

            fun finishSection() {
                if (blocks.isNotEmpty()) sections += Section(title, blocks)
                blocks = mutableListOf()
                continueItem = false
                continueParagraph = false
            }

            // CRLF is replaced before lone CR, so each line break becomes exactly one split point.
            text.replace("\r\n", "\n").replace('\r', '\n').split('\n').forEach { rawLine ->
                val line = rawLine.trimEnd()
                val trimmed = line.trimStart()
                val bullet = BULLETS.firstOrNull(trimmed::startsWith)
                when {
                    // A blank line ends continuation, so later text starts a new block.
                    trimmed.isEmpty() -> {
                        continueItem = false
                        continueParagraph = false
                    }
                    // Only the first matching line sets the version; later matches fall through to
                    // the other cases.
                    version == null && VERSION.matches(trimmed) -> {
                        version = VERSION.matchEntire(trimmed)!!.groupValues[1]
                        continueItem = false
                        continueParagraph = false
                    }
                    bullet != null -> {
                        continueItem = true
                        continueParagraph = false
                        blocks += Block.Item(trimmed.removePrefix(bullet).trim())
                    }
                    // Indented lines continue the previous bullet item
                    continueItem && line.startsWith("  ") -> blocks[blocks.lastIndex] =
                        Block.Item((blocks[blocks.lastIndex] as Block.Item).text + " " + trimmed)
                    // Bullets are tested first, so "- Note:" stays an item, while "Fixes:" becomes
                    // the title "Fixes". The previous blocks are flushed under the old title.
                    trimmed.endsWith(":") -> {
                        finishSection()
                        title = trimmed.dropLast(1).trimEnd()
                    }
                    // continueParagraph is set only right after a Paragraph is appended, so the
                    // cast holds.
                    continueParagraph -> blocks[blocks.lastIndex] =
                        Block.Paragraph((blocks[blocks.lastIndex] as Block.Paragraph).text + " " + trimmed)
                    else -> {
                        continueItem = false
                        continueParagraph = true
                        blocks += Block.Paragraph(trimmed)
                    }
                }
            }
            // Flushes the blocks after the last title line.
            finishSection()
            return Changelog(version, sections)
        }
    }
}
