/*
 * Checks WorkflowParser on two JSON shapes: an app format with a nodes map, notes and groups, and
 * a bare API prompt keyed by node id. The app case covers edges built from [nodeId, slot] inputs,
 * input row order, mode flags, category and output count. It also covers titles and positions from
 * _meta, {{...}} placeholders collected into mappedFields, and note and group contents. The tests
 * run under Robolectric.
 */
package sh.hnet.comfychair.workflow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkflowParserTest {
    /**
     * Node 3 has mode 4 and node 9 has mode 2, and the test expects them bypassed and muted. Node
     * 4 is read at output slots 0 and 1, so it must get two outputs.
     */
    private val app = """
        {"nodes": {
          "4": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "{{ckpt_name}}"}, "_meta": {"title": "Model", "position": [10, 20]}},
          "6": {"class_type": "CLIPTextEncode", "inputs": {"text": "{{positive_text}}", "clip": ["4", 1]}},
          "3": {"class_type": "KSampler", "inputs": {"seed": 5, "model": ["4", 0], "positive": ["6", 0]}, "mode": 4},
          "9": {"class_type": "SaveImage", "inputs": {"images": ["3", 0]}, "mode": 2}
        },
        "notes": [{"id": 1, "title": "Read me", "content": "hello"}],
        "groups": [{"id": 2, "title": "Prompt", "member_nodes": ["6", "note:1"]}]}
    """

    @Test
    fun readsAppFormatIntoNodesEdgesFieldsAndModes() {
        val graph = WorkflowParser(false).parse(app)
        // Node order follows the JSON text, not the numeric ids.
        assertEquals(listOf("4", "6", "3", "9"), graph.nodes.map { it.id })
        // The four links are 6.clip, 3.model, 3.positive and 9.images. Literal inputs such as seed
        // and text make no edges.
        assertEquals(4, graph.edges.size)
        assertTrue(WorkflowEdge("4", 1, "6", "clip") in graph.edges)
        val sampler = graph.nodes.first { it.id == "3" }
        // Socket rows come before value rows.
        assertEquals(listOf("model", "positive", "seed"), sampler.inputs.keys.toList())
        assertEquals(InputValue.Connection("6", 0), sampler.inputs["positive"])
        assertTrue(sampler.isBypassed)
        assertTrue(graph.nodes.first { it.id == "9" }.isMuted)
        assertEquals(NodeCategory.SAMPLER, sampler.category)
        // Outputs reach up to the highest slot a link reads.
        assertEquals(2, graph.nodes.first { it.id == "4" }.outputs.size)
        val loader = graph.nodes.first { it.id == "4" }
        assertEquals("Model", loader.title)
        assertTrue(loader.hasManualPosition)
        assertEquals(10f, loader.x)
        // Node 3 has no _meta position, so hasManualPosition stays false.
        assertFalse(sampler.hasManualPosition)
        // Keys are (node id, input name) pairs, and values are the names inside the double braces.
        assertEquals(mapOf(("4" to "ckpt_name") to "ckpt_name", ("6" to "text") to "positive_text"), graph.mappedFields)
        assertEquals("hello", graph.notes.single().content)
        assertEquals(setOf("6", "note:1"), graph.groups.single().memberNodeIds)
    }

    @Test
    fun readsApiFormatPrompt() {
        val api = """{"1": {"class_type": "EmptyLatentImage", "inputs": {"width": 512}},
            "2": {"class_type": "VAEDecode", "inputs": {"samples": ["1", 0]}}}"""
        val graph = WorkflowParser(false).parse(api)
        assertEquals(listOf("EmptyLatentImage", "VAEDecode"), graph.nodes.map { it.classType })
        assertEquals(listOf(WorkflowEdge("1", 0, "2", "samples")), graph.edges)
        // A plain number stays a Literal, while a two-element array becomes a connection and an
        // edge.
        assertEquals(InputValue.Literal(512), graph.nodes[0].inputs["width"])
    }
}
