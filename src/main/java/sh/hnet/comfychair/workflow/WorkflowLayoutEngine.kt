/*
 * Computes node sizes and positions, note heights and places, group frames and overall bounds.
 * layoutGraph sizes every node first, then splits them into placed and free nodes. It orders the
 * free nodes into depth columns with columnsOf, groups the columns into bands, and finally lines
 * up unplaced notes below everything. The companion's slot helpers use the same header, padding
 * and row constants as nodeHeight, so sockets line up with the drawn rows.
 */
package sh.hnet.comfychair.workflow

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.ln

/**
 * Sizes and places a graph's nodes and notes, in graph units.
 *
 * A node is a 64-unit header over one row per input (in entry order) followed by one row per
 * output; a subgraph instance adds its open button at the bottom. Nodes the workflow placed keep
 * their position; the others go in columns by link depth, left to right. With a [targetAspect]
 * (width / height) the columns are wrapped into bands so the whole comes closest to it.
 */
class WorkflowLayoutEngine(private val targetAspect: Float? = null) {

    /**
     * Returns a copy of the graph in which only nodes and notes change. Every node gets width 480
     * and a fresh height, including nodes the workflow placed.
     */
    fun layoutGraph(graph: WorkflowGraph): WorkflowGraph {
        // For example, 3 inputs and 2 outputs give 64 + 24 + 48 × 5 = 328 units; a subgraph
        // instance adds 92, giving 420.
        val sized = graph.nodes.map { it.copy(width = NODE_WIDTH, height = nodeHeight(it)) }
        val placed = sized.filter { it.hasManualPosition }
        val free = sized.filter { !it.hasManualPosition }
        val positions = HashMap<String, Pair<Float, Float>>()

        if (free.isNotEmpty()) {
            // Free nodes start below the placed ones, at their leftmost x, so the two sets do not
            // overlap. Placed nodes with leftmost x 100 and lowest bottom 900 put the origin at
            // (100, 948).
            val origin = if (placed.isEmpty()) 0f to 0f else placed.minOf { it.x } to placed.maxOf { it.y + it.height } + GAP
            // Links to or from placed nodes are ignored when working out depth.
            val columns = columnsOf(free, graph.edges)
            for ((band, bandX, bandY) in bands(columns)) {
                var x = origin.first + bandX
                for (column in band) {
                    var y = origin.second + bandY
                    for (node in column) {
                        positions[node.id] = x to y
                        // The nodes in a column stack downward, GAP apart.
                        y += node.height + GAP
                    }
                    // Every node is 480 wide, so each column starts 600 units after the previous
                    // one.
                    x += column.maxOf { it.width } + COLUMN_GAP
                }
            }
        }
        // Placed nodes have no entry in positions and keep their own coordinates.
        val nodes = sized.map { node -> positions[node.id]?.let { (x, y) -> node.copy(x = x, y = y) } ?: node }

        // Notes without a place of their own line up below everything else.
        val sizedNotes = graph.notes.map { note ->
            if (note.height > 0f) note else note.copy(height = calculateNoteHeight(note))
        }
        // Only notes with their own position count toward the bottom line. With no nodes and no
        // placed notes the line is 0, without the GAP.
        val bottom = (nodes.map { it.y + it.height } + sizedNotes.filter { it.hasManualPosition }.map { it.y + it.height })
            .maxOrNull()?.plus(GAP) ?: 0f
        // Unplaced notes start at the leftmost node's x and run rightward in list order.
        var noteX = nodes.minOfOrNull { it.x } ?: 0f
        val notes = sizedNotes.map { note ->
            if (note.hasManualPosition) {
                note
            } else {
                // also advances noteX only after the copy is made, so each note begins where the
                // previous one ended plus GAP.
                note.copy(x = noteX, y = bottom).also { noteX += note.width + GAP }
            }
        }
        return graph.copy(nodes = nodes, notes = notes)
    }

    /** Height of a note: its header plus its content wrapped to the note's width. */
    fun calculateNoteHeight(note: WorkflowNote): Float {
        // 32 units of side padding come off first: a 400-wide note fits (368 / 11).toInt() = 33
        // characters per line. The floor of 1 keeps very narrow notes from dividing by zero.
        val perLine = ((note.width - 32f) / NOTE_CHAR_WIDTH).toInt().coerceAtLeast(1)
        // Each source line wraps by character count, and an empty line still takes one line: a
        // 70-character line at 33 per line takes 3.
        val lines = note.content.lines().sumOf { line -> ceil(line.length.toDouble() / perLine).toInt().coerceAtLeast(1) }
        // Header 64, plus 16 above and 16 below the text: 3 lines give 64 + 16 + 72 + 16 = 168.
        return HEADER_HEIGHT + 16f + lines * NOTE_LINE_HEIGHT + 16f
    }

    /** The extent of the graph's nodes, notes and group frames; zero for an empty graph. */
    fun calculateBounds(graph: WorkflowGraph): GraphBounds {
        // Group frames count because their padding and title reach past their members.
        val boxes = graph.nodes.map { floatArrayOf(it.x, it.y, it.width, it.height) } +
            graph.notes.map { floatArrayOf(it.x, it.y, it.width, it.height) } +
            calculateRenderedGroups(graph.groups, graph.nodes, graph.notes).map { floatArrayOf(it.x, it.y, it.width, it.height) }
        if (boxes.isEmpty()) return GraphBounds()
        return GraphBounds(
            boxes.minOf { it[0] }, boxes.minOf { it[1] },
            boxes.maxOf { it[0] + it[2] }, boxes.maxOf { it[1] + it[3] },
        )
    }

    /** Each group's frame around its member nodes and notes; groups with none placed are left out. */
    fun calculateRenderedGroups(
        groups: List<WorkflowGroup>,
        nodes: List<WorkflowNode>,
        notes: List<WorkflowNote>,
    ): List<RenderedGroup> {
        // Notes join the lookup under their member id form, so a group's memberNodeIds can name
        // notes as well as nodes; ids that match nothing are ignored.
        val boxes = nodes.associate { it.id to floatArrayOf(it.x, it.y, it.width, it.height) } +
            notes.associate { WorkflowNote.noteIdToMemberId(it.id) to floatArrayOf(it.x, it.y, it.width, it.height) }
        return groups.mapNotNull { group ->
            val members = group.memberNodeIds.mapNotNull { boxes[it] }
            if (members.isEmpty()) return@mapNotNull null
            val left = members.minOf { it[0] } - GROUP_PADDING
            // The top leaves room for the title as well: a member at y 0 gives a frame top of −96
            // and a bottom 32 below the lowest member.
            val top = members.minOf { it[1] } - GROUP_PADDING - GROUP_TITLE_HEIGHT
            val right = members.maxOf { it[0] + it[2] } + GROUP_PADDING
            val bottom = members.maxOf { it[1] + it[3] } + GROUP_PADDING
            RenderedGroup(group, left, top, right - left, bottom - top)
        }
    }

    /** Columns by link depth: a node stands one column right of its deepest source. */
    private fun columnsOf(nodes: List<WorkflowNode>, edges: List<WorkflowEdge>): List<List<WorkflowNode>> {
        val ids = nodes.map { it.id }.toSet()
        val sources = edges.filter { it.sourceNodeId in ids && it.targetNodeId in ids }
            .groupBy({ it.targetNodeId }, { it.sourceNodeId })
        val depth = HashMap<String, Int>()
        fun depthOf(id: String, visiting: MutableSet<String>): Int {
            depth[id]?.let { return it }
            // A cycle counts as no source.
            if (!visiting.add(id)) return 0
            // A node with no sources among the free nodes has depth 0; otherwise its depth is one
            // more than its deepest source.
            val d = sources[id].orEmpty().maxOfOrNull { depthOf(it, visiting) + 1 } ?: 0
            visiting.remove(id)
            // Memoised, so sources shared by many nodes are worked out once.
            depth[id] = d
            return d
        }
        // Each root gets a fresh visiting set, while the memoised depths carry over between roots.
        nodes.forEach { depthOf(it.id, HashSet()) }
        // toSortedMap orders the columns by depth, shallowest on the left.
        val columns = nodes.groupBy { depth.getValue(it.id) }.toSortedMap().values.toList()
        // Within a column, nodes follow the mean row of their sources, so links cross less.
        val row = HashMap<String, Int>()
        // row holds each node's index within its column and is filled column by column. Sources
        // without a row are ignored, and nodes with none sort last through Double.MAX_VALUE;
        // sortedBy is stable, so ties keep input order.
        return columns.map { column ->
            column.sortedBy { node ->
                sources[node.id].orEmpty().mapNotNull { row[it] }.average().takeIf { !it.isNaN() } ?: Double.MAX_VALUE
            }.also { sorted -> sorted.forEachIndexed { i, node -> row[node.id] = i } }
        }
    }

    /** Splits the columns into bands stacked top to bottom: (band, x offset, y offset). */
    private fun bands(columns: List<List<WorkflowNode>>): List<Triple<List<List<WorkflowNode>>, Float, Float>> {
        // A band's width is its columns' widest nodes plus 120 between columns: three columns give
        // 3 × 480 + 240 = 1680.
        fun width(band: List<List<WorkflowNode>>) = band.sumOf { c -> c.maxOf { it.width }.toDouble() }.toFloat() + COLUMN_GAP * (band.size - 1)
        // A band's height is that of its tallest column, counting the GAP between that column's
        // nodes.
        fun height(band: List<List<WorkflowNode>>) = band.maxOf { c -> c.sumOf { it.height.toDouble() }.toFloat() + GAP * (c.size - 1) }
        // Rounding the chunk size up can yield fewer bands than asked: 7 columns split 3 ways
        // gives chunks of 3, 3 and 1, while 4 columns split 3 ways gives 2 bands.
        fun split(count: Int) = columns.chunked(ceil(columns.size / count.toDouble()).toInt())

        // Every band count from 1 up to the number of columns is tried. The count whose overall
        // width-to-height ratio is closest to the target on a log scale wins, so too wide and too
        // tall by the same factor score alike. Without a positive target everything stays in one
        // band.
        val chosen = targetAspect?.takeIf { it > 0f }?.let { aspect ->
            (1..columns.size).map { split(it) }.minByOrNull { bands ->
                val w = bands.maxOf { width(it) }
                val h = bands.sumOf { height(it).toDouble() }.toFloat() + BAND_GAP * (bands.size - 1)
                abs(ln(w / h) - ln(aspect))
            }
        } ?: split(1)
        var y = 0f
        // Bands stack downward, BAND_GAP apart, all at x offset 0.
        return chosen.map { band -> Triple(band, 0f, y).also { y += height(band) + BAND_GAP } }
    }

    private fun nodeHeight(node: WorkflowNode): Float =
        HEADER_HEIGHT + 2 * BODY_PADDING + ROW_HEIGHT * (node.inputs.size + node.outputs.size) +
            if (node.isSubgraphInstance) OPEN_BUTTON_SPACE else 0f

    companion object {
        /**
         * nodeHeight and the slot helpers share these constants, so changing one moves drawn rows
         * and sockets together.
         */
        const val NODE_WIDTH = 480f
        const val HEADER_HEIGHT = 64f
        const val ROW_HEIGHT = 48f
        private const val BODY_PADDING = 12f

        /** Room for a subgraph instance's open button: 72 tall with a 20 margin. */
        private const val OPEN_BUTTON_SPACE = 92f
        private const val GAP = 48f
        const val COLUMN_GAP = 120f
        private const val BAND_GAP = 160f
        private const val GROUP_PADDING = 32f
        private const val GROUP_TITLE_HEIGHT = 64f
        private const val NOTE_CHAR_WIDTH = 11f
        private const val NOTE_LINE_HEIGHT = 24f

        /** Centre of row [index] below a node's top. */
        fun rowCenterY(index: Int): Float = HEADER_HEIGHT + BODY_PADDING + ROW_HEIGHT * index + ROW_HEIGHT / 2f

        /** Centre of output [index]: outputs follow the input rows. */
        fun outputSlotY(node: WorkflowNode, index: Int): Float = rowCenterY(node.inputs.size + index)

        /** Centre of the input row [inputName]; the header's centre for a name the node lacks. */
        fun inputSlotY(node: WorkflowNode, inputName: String): Float =
            node.inputs.keys.indexOf(inputName).let { if (it < 0) HEADER_HEIGHT / 2f else rowCenterY(it) }
    }
}
