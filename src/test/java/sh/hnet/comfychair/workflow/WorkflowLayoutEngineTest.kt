/*
 * Checks WorkflowLayoutEngine on a small graph of five nodes and one note. layoutGraph must give
 * every box a positive size and leave no two boxes overlapping. It must place linked nodes left to
 * right and move toward a narrower shape when given a smaller target aspect. Nodes flagged with a
 * manual position must stay where they are.
 */
package sh.hnet.comfychair.workflow

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkflowLayoutEngineTest {
    /**
     * Builds a node of class T, titled by its id, with one output slot. placed sets
     * hasManualPosition, and x is its starting x.
     */
    private fun node(id: String, inputs: Map<String, InputValue> = emptyMap(), placed: Boolean = false, x: Float = 0f) =
        WorkflowNode(id, "T", id, NodeCategory.OTHER, inputs, listOf(OutputSlot("*", "out")), x = x, hasManualPosition = placed)

    /**
     * a and b have no inputs, c reads a, d reads c and b, and e reads c, so link order puts a
     * before c before d. The edges list mirrors those inputs, and the note must be placed as well.
     */
    private val chain = WorkflowGraph(
        nodes = listOf(
            node("a"), node("b"), node("c", mapOf("x" to InputValue.Connection("a", 0))),
            node("d", mapOf("x" to InputValue.Connection("c", 0), "y" to InputValue.Connection("b", 0))),
            node("e", mapOf("x" to InputValue.Connection("c", 0))),
        ),
        edges = listOf(WorkflowEdge("a", 0, "c", "x"), WorkflowEdge("c", 0, "d", "x"), WorkflowEdge("b", 0, "d", "y"), WorkflowEdge("c", 0, "e", "x")),
        notes = listOf(WorkflowNote(1, "n", "text")),
    )

    private fun boxes(graph: WorkflowGraph) =
        graph.nodes.map { floatArrayOf(it.x, it.y, it.width, it.height) } + graph.notes.map { floatArrayOf(it.x, it.y, it.width, it.height) }

    private fun assertNoOverlap(graph: WorkflowGraph) {
        val all = boxes(graph)
        all.forEach { assertTrue(it[2] > 0f && it[3] > 0f) }
        for (i in all.indices) for (j in i + 1 until all.size) {
            val (p, q) = all[i] to all[j]
            // Both axes use strict comparisons, so boxes that only touch do not count as
            // overlapping. For example, x 0..100 and 100..200 fail at 100 < 100.
            val overlap = p[0] < q[0] + q[2] && q[0] < p[0] + p[2] && p[1] < q[1] + q[3] && q[1] < p[1] + p[3]
            assertFalse("boxes $i and $j overlap", overlap)
        }
    }

    @Test
    fun placesNodesInLinkOrderWithoutOverlap() {
        val laid = WorkflowLayoutEngine().layoutGraph(chain)
        assertNoOverlap(laid)
        val x = laid.nodes.associate { it.id to it.x }
        assertTrue(x.getValue("a") < x.getValue("c") && x.getValue("c") < x.getValue("d"))
        // A node with inputs and outputs is tall enough for each row.
        val d = laid.nodes.first { it.id == "d" }
        assertTrue(WorkflowLayoutEngine.outputSlotY(d, 0) < d.height)
        assertTrue(WorkflowLayoutEngine.inputSlotY(d, "y") < WorkflowLayoutEngine.outputSlotY(d, 0))
    }

    @Test
    fun wrapsColumnsTowardTheTargetAspectAndKeepsPlacedNodes() {
        val wide = WorkflowLayoutEngine().layoutGraph(chain)
        // 0.5f is the target width-to-height ratio, so this layout should come out taller and
        // narrower than the default one.
        val tall = WorkflowLayoutEngine(0.5f).layoutGraph(chain)
        assertNoOverlap(tall)
        val engine = WorkflowLayoutEngine()
        val aspect = { g: WorkflowGraph -> engine.calculateBounds(g).let { it.width / it.height } }
        assertTrue(aspect(tall) < aspect(wide))

        // Node a is pinned at x 5000. Layout must keep that x and still keep the other boxes off
        // it.
        val placed = chain.copy(nodes = chain.nodes.map { if (it.id == "a") it.copy(x = 5000f, hasManualPosition = true) else it })
        val laid = WorkflowLayoutEngine().layoutGraph(placed)
        assertTrue(laid.nodes.first { it.id == "a" }.x == 5000f)
        assertNoOverlap(laid)
    }
}
