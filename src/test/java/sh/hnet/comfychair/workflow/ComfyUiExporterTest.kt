/*
 * Sends an app workflow through ComfyUiExporter into the UI format and back through
 * LitegraphConverter, then compares the parsed graphs. Edges, inputs, bypass mode, titles, notes
 * and group members must all survive. The exporter takes node definitions from the registry and
 * node positions from WorkflowGraphPreparation.levelPositions.
 */
package sh.hnet.comfychair.workflow

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.testing.SAMPLER_NODE_TYPES

@RunWith(RobolectricTestRunner::class)
class ComfyUiExporterTest {
    private val registry = NodeTypeRegistry(SAMPLER_NODE_TYPES)

    private val app = """
        {"nodes": {
          "4": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "m.safetensors"}},
          "6": {"class_type": "CLIPTextEncode", "inputs": {"text": "{{positive_text}}", "clip": ["4", 1]}, "_meta": {"title": "Prompt"}},
          "3": {"class_type": "KSampler", "inputs": {"seed": 7, "steps": 20, "model": ["4", 0], "positive": ["6", 0]}, "mode": 4}
        },
        "notes": [{"id": 1, "title": "About", "content": "Fox"}],
        "groups": [{"id": 1, "title": "Text", "member_nodes": ["6"]}]}
    """

    @Test
    fun exportedUiWorkflowReadsBackToTheSameGraph() {
        val exporter = ComfyUiExporter(registry::getNodeDefinition) { WorkflowGraphPreparation.levelPositions(it, registry) }
        val ui = exporter.export(JSONObject(app))
        // The export is serialised and reparsed, so the converter reads text as it would from a
        // file rather than the exporter's own object.
        val back = LitegraphConverter(registry::getNodeDefinition).convert(JSONObject(ui.toString()))
        val original = WorkflowParser().parse(app)
        val read = WorkflowParser().parse(back.workflow.toString())
        assertEquals(original.edges.toSet(), read.edges.toSet())
        assertEquals(original.nodes.map { it.id to it.inputs }, read.nodes.map { it.id to it.inputs })
        // Node 3's mode 4 must come back as a bypassed node.
        assertEquals(original.nodes.map { it.isBypassed }, read.nodes.map { it.isBypassed })
        assertEquals("Prompt", read.nodes.first { it.id == "6" }.title)
        assertEquals(listOf("Fox"), read.notes.map { it.content })
        assertEquals(setOf("6"), read.groups.single().memberNodeIds)
        // The converter adds no remarks for a workflow the exporter wrote.
        assertEquals(emptyList<String>(), back.notes)
    }
}
