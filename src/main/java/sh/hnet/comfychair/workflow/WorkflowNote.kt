package sh.hnet.comfychair.workflow

/**
 * A freeform text note shown on the workflow canvas.
 */
data class WorkflowNote(
    val id: Int,
    val title: String,
    /** Raw markdown source of the note. */
    val content: String,
    /** Top-left x in graph coordinates. */
    val x: Float = 0f,
    /** Top-left y in graph coordinates. */
    val y: Float = 0f,
    /** Height in graph coordinates. */
    var height: Float = 0f,
    /** Whether this note had an explicit position in the original workflow. */
    val hasManualPosition: Boolean = false,
) {
    /**
     * Graph-coordinate width, derived lazily from content. Wide content (long
     * text or pipe tables that would otherwise be cramped at the standard
     * 480 width) gets the wide width so cell contents stay readable.
     */
    val width: Float by lazy { if (isWide(content)) WIDE_WIDTH else 480f }

    companion object {
        const val WIDE_WIDTH = 1200f

        /** Content longer than this many characters always gets the wide layout. */
        private const val WIDE_LENGTH = 1200

        /** Approximate width per character in camera-space units. */
        private const val CHAR_WIDTH = 11f

        /** Padding plus pipe glyphs and breathing room per cell. */
        private const val CELL_PADDING = 16f

        /**
         * If a markdown pipe-table row, once measured in these camera-space
         * units, would be wider than this, the note needs the wide variant to
         * fit.
         */
        private const val TABLE_FIT = 448f

        /** Heuristic: should this markdown content be rendered wide? */
        fun isWide(content: String): Boolean {
            if (content.length > WIDE_LENGTH) return true
            // Table rows only; separator rows made of "|:- " are skipped
            val lines = content.lineSequence()
                .map { it.trim() }
                .filter { it.startsWith("|") && it.any { c -> c !in "|:- " } }
            for (line in lines) {
                val cells = line.trim('|').split('|').map { it.replace("`", "").replace("*", "").trim() }
                val total = cells.sumOf { it.length }
                val measureWidth = total * CHAR_WIDTH + cells.size * CELL_PADDING
                if (measureWidth > TABLE_FIT) return true
            }
            return false
        }
        /**
         * Member id used alongside regular node ids. The prefix keeps it apart
         * from any numeric node id.
         */
        fun noteIdToMemberId(noteId: Int): String = "note:$noteId"

        fun memberIdToNoteId(memberId: String): Int? {
            if (!memberId.startsWith("note:")) return null
            return memberId.removePrefix("note:").toIntOrNull()
        }

        fun isNoteMemberId(memberId: String): Boolean = memberId.startsWith("note:")
    }
}
