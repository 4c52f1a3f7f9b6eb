/*
 * Checks LitegraphConverter, which turns UI-format JSON into the app's keyed workflow. The UI
 * format holds a node list with widget values and a table of links. The first test covers
 * widget-to-input mapping through node definitions, the control value after a seed, primitive
 * nodes, reroutes, bypass mode, titles, notes, groups and remarks for unknown nodes. The second
 * covers subgraph definitions with boundary links and promoted widgets. Results are read back with
 * WorkflowParser to confirm the edges they form.
 */
package sh.hnet.comfychair.workflow

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.testing.SAMPLER_NODE_TYPES

@RunWith(RobolectricTestRunner::class)
class LitegraphConverterTest {
    /**
     * Each links row reads [link id, origin node, origin slot, target node, target slot, type].
     * For example, link 4 runs from reroute 7 slot 0 into sampler 3's input slot 1, which is
     * "positive".
     */
    private val ui = """
        {"last_node_id": 9, "last_link_id": 5, "version": 0.4,
         "nodes": [
          {"id": 4, "type": "CheckpointLoaderSimple", "pos": [0, 0], "size": [300, 100], "mode": 0,
           "outputs": [{"name": "MODEL", "type": "MODEL", "links": [1]}, {"name": "CLIP", "type": "CLIP", "links": [2]}],
           "widgets_values": ["model.safetensors"]},
          {"id": 6, "type": "CLIPTextEncode", "title": "Positive", "pos": [400, 0], "size": [300, 150], "mode": 0,
           "inputs": [{"name": "clip", "type": "CLIP", "link": 2}], "widgets_values": ["a red fox"]},
          {"id": 7, "type": "Reroute", "pos": [700, 0], "size": [75, 26],
           "inputs": [{"name": "", "type": "*", "link": 3}], "outputs": [{"name": "", "type": "*", "links": [4]}]},
          {"id": 3, "type": "KSampler", "pos": [800, 0], "size": [300, 260], "mode": 4,
           "inputs": [{"name": "model", "type": "MODEL", "link": 1}, {"name": "positive", "type": "CONDITIONING", "link": 4},
                      {"name": "steps", "type": "INT", "widget": {"name": "steps"}, "link": 5}],
           "widgets_values": [42, "randomize", 20]},
          {"id": 8, "type": "PrimitiveNode", "pos": [600, 300], "size": [200, 80], "widgets_values": [30]},
          {"id": 9, "type": "Note", "pos": [400, 200], "size": [300, 80], "widgets_values": ["Describe the fox"]},
          {"id": 10, "type": "FancyCustomNode", "pos": [0, 600], "size": [200, 80], "inputs": [], "widgets_values": [1]}
         ],
         "links": [[1, 4, 0, 3, 0, "MODEL"], [2, 4, 1, 6, 0, "CLIP"], [3, 6, 0, 7, 0, "CONDITIONING"],
                   [4, 7, 0, 3, 1, "CONDITIONING"], [5, 8, 0, 3, 2, "INT"]],
         "groups": [{"id": 1, "title": "Prompt", "bounding": [380, -40, 360, 340]}]}
    """

    @Test
    fun importedUiWorkflowBecomesAnAppWorkflow() {
        val result = LitegraphConverter { SAMPLER_NODE_TYPES[it] }.convert(JSONObject(ui))
        val nodes = result.workflow.getJSONObject("nodes")
        // Only 4, 6, 3 and 10 remain as workflow nodes: the reroute, the primitive and the note
        // are dropped, while the unknown FancyCustomNode is kept and reported in the remarks.
        assertEquals(setOf("4", "6", "3", "10"), nodes.keys().asSequence().toSet())
        assertEquals("model.safetensors", nodes.getJSONObject("4").getJSONObject("inputs").getString("ckpt_name"))
        val sampler = nodes.getJSONObject("3")
        val inputs = sampler.getJSONObject("inputs")
        // The control value after the seed is skipped; the primitive's value replaces the widget value.
        assertEquals(42, inputs.getInt("seed"))
        assertEquals(30, inputs.getInt("steps"))
        // The UI mode 4 is carried over unchanged.
        assertEquals(4, sampler.getInt("mode"))
        // The reroute is gone: the sampler reads the encoder directly.
        assertEquals("[\"6\",0]", inputs.get("positive").toString())
        assertEquals("Positive", nodes.getJSONObject("6").getJSONObject("_meta").getString("title"))
        // The Note node's text becomes a workflow note instead of a node.
        assertEquals("Describe the fox", result.workflow.getJSONArray("notes").getJSONObject(0).getString("content"))
        val group = result.workflow.getJSONArray("groups").getJSONObject(0)
        // The group bounding box covers x 380 to 740 and y -40 to 300, which holds node 6 at (400,
        // 0) and note 9 at (400, 200). Notes are listed with a "note:" prefix.
        assertEquals(setOf("6", "note:9"), (0 until 2).map { group.getJSONArray("member_nodes").getString(it) }.toSet())
        assertTrue(result.notes.any { "FancyCustomNode" in it })
        assertTrue(result.notes.any { "reroute" in it })

        // The parser reads the converted workflow into the graph.
        val graph = WorkflowParser(false).parse(result.workflow.toString())
        // The edge runs from node 6 straight to node 3, so the parsed graph has no trace of the
        // reroute.
        assertTrue(WorkflowEdge("6", 0, "3", "positive") in graph.edges)
        assertEquals(1, graph.notes.size)
        assertTrue(graph.nodes.first { it.id == "3" }.isBypassed)
    }

    @Test
    fun subgraphDefinitionsBecomeAppSubgraphs() {
        // Link 1 ends at inner node 5 slot 0 and link 2 starts at node 5 slot 0. The assertions
        // below expect these to become the definition's input target and output source.
        val wrapped = """
            {"nodes": [
              {"id": 1, "type": "CheckpointLoaderSimple", "pos": [0, 0], "size": [300, 100], "widgets_values": ["m.safetensors"]},
              {"id": 2, "type": "sub-1", "pos": [400, 0], "size": [300, 100],
               "inputs": [{"name": "clip", "type": "CLIP", "link": 1}],
               "properties": {"proxyWidgets": [["5", "text"]]}, "widgets_values": ["a cat"]}],
             "links": [[1, 1, 1, 2, 0, "CLIP"]],
             "definitions": {"subgraphs": [{"id": "sub-1", "name": "Encode",
               "inputs": [{"name": "clip", "type": "CLIP"}], "outputs": [{"name": "CONDITIONING", "type": "CONDITIONING"}],
               "nodes": [{"id": 5, "type": "CLIPTextEncode", "pos": [0, 0], "size": [300, 100],
                          "inputs": [{"name": "clip", "type": "CLIP", "link": 1}], "widgets_values": ["a dog"]}],
               "links": [{"id": 1, "origin_id": -10, "origin_slot": 0, "target_id": 5, "target_slot": 0, "type": "CLIP"},
                         {"id": 2, "origin_id": 5, "origin_slot": 0, "target_id": -20, "target_slot": 0, "type": "CONDITIONING"}]}]}}
        """
        val app = LitegraphConverter { SAMPLER_NODE_TYPES[it] }.convert(JSONObject(wrapped)).workflow
        val definition = app.getJSONObject("subgraphs").getJSONObject("sub-1")
        // The definition's first input targets input "clip" of inner node 5.
        assertEquals(listOf("5" to "clip"), targetsOf(definition.getJSONArray("inputs").getJSONObject(0)))
        assertEquals("[\"5\",0]", definition.getJSONArray("outputs").getJSONObject(0).get("source").toString())
        // The promoted widget value moved into the definition; the instance lists the key.
        assertEquals("a cat", definition.getJSONObject("nodes").getJSONObject("5").getJSONObject("inputs").getString("text"))
        // Promoted keys are written as inner node id, slash, widget name.
        assertEquals("5/text", app.getJSONObject("nodes").getJSONObject("2").getJSONArray("promoted").getString(0))
        // Flattened, the loader feeds the inner encoder.
        val flat = WorkflowParser().parse(app.toString())
        // Flattening prefixes inner ids with the instance id, so node 5 inside instance 2 becomes
        // "2:5", fed by loader 1's CLIP output slot 1.
        assertTrue(WorkflowEdge("1", 1, "2:5", "clip") in flat.edges)
    }
}
