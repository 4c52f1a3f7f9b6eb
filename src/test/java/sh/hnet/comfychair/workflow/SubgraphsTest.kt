/*
 * Checks Subgraphs.flatten and WorkflowParser on a workflow whose node "2" is an instance of
 * subgraph "sub-1", fed by node 1 and read by node 3. flatten is expected to inline the interior
 * nodes under ids made of the instance id, a colon and the interior id, rebind boundary inputs and
 * outputs to the nodes they target, and drop the subgraphs section. The parser flattens by
 * default, while WorkflowParser(false) keeps the instance node and the subgraph definitions.
 */
package sh.hnet.comfychair.workflow

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubgraphsTest {
    /** A loader feeding a subgraph (encode then sample) whose output is saved. */
    private val workflow = """
        {"nodes": {
          "1": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "a.safetensors"}},
          "2": {"class_type": "sub-1", "inputs": {"model": ["1", 0], "clip": ["1", 1], "steps": 30}},
          "3": {"class_type": "SaveImage", "inputs": {"images": ["2", 0]}}
        },
        "subgraphs": {"sub-1": {"name": "Sample",
          "inputs": [{"name": "model", "type": "MODEL", "targets": [["11", "model"]]},
                     {"name": "clip", "type": "CLIP", "targets": [["10", "clip"]]},
                     {"name": "steps", "type": "INT", "targets": [["11", "steps"]]}],
          "outputs": [{"name": "IMAGE", "type": "IMAGE", "source": ["12", 0]}],
          "nodes": {
            "10": {"class_type": "CLIPTextEncode", "inputs": {"text": "cat"}},
            "11": {"class_type": "KSampler", "inputs": {"positive": ["10", 0], "steps": 20}},
            "12": {"class_type": "VAEDecode", "inputs": {"samples": ["11", 0]}}
          }}}}
    """

    @Test
    fun flattenInlinesInstancesAndKeepsLinksThroughTheBoundary() {
        val flat = Subgraphs.flatten(JSONObject(workflow))
        val nodes = flat.getJSONObject("nodes")
        // Interior nodes 10, 11 and 12 come out as 2:10, 2:11 and 2:12 next to the outer nodes.
        assertEquals(setOf("1", "2:10", "2:11", "2:12", "3"), nodes.keys().asSequence().toSet())
        assertTrue(!flat.has("subgraphs"))
        val sampler = nodes.getJSONObject("2:11").getJSONObject("inputs")
        // Boundary inputs bind to the outer sources, inner links get the instance prefix, and the
        // instance's own value wins over the interior default.
        assertEquals("[\"1\",0]", sampler.get("model").toString())
        assertEquals("[\"2:10\",0]", sampler.get("positive").toString())
        assertEquals(30, sampler.getInt("steps"))
        // The clip boundary input targets node 10's clip, so that input binds to the outer ["1",
        // 1].
        assertEquals("[\"1\",1]", nodes.getJSONObject("2:10").getJSONObject("inputs").get("clip").toString())
        // A link to the instance's output is rewired to the node behind it.
        assertEquals("[\"2:12\",0]", nodes.getJSONObject("3").getJSONObject("inputs").get("images").toString())

        // Two instances that promote the same widget with different values each keep their own.
        val twice = JSONObject(workflow).apply {
            // A key of interior id, slash and input name sets that interior input on this instance
            // alone.
            getJSONObject("nodes").getJSONObject("2").getJSONObject("inputs").put("10/text", "dog")
            // The string round-trip makes node "4" a separate copy, so the put below leaves node
            // "2" unchanged.
            getJSONObject("nodes").put("4", JSONObject(getJSONObject("nodes").getJSONObject("2").toString()))
            getJSONObject("nodes").getJSONObject("4").getJSONObject("inputs").put("10/text", "bird")
        }
        val texts = Subgraphs.flatten(twice).getJSONObject("nodes").let { flatNodes ->
            listOf("2:10", "4:10").map { flatNodes.getJSONObject(it).getJSONObject("inputs").getString("text") }
        }
        assertEquals(listOf("dog", "bird"), texts)
    }

    @Test
    fun parserFlattensByDefaultAndKeepsInstancesOnRequest() {
        val flat = WorkflowParser().parse(workflow)
        // The edge into SaveImage now starts at the interior VAEDecode's output 0.
        assertTrue(WorkflowEdge("2:12", 0, "3", "images") in flat.edges)
        assertEquals(null, flat.subgraphs)
        val level = WorkflowParser(false).parse(workflow)
        val instance = level.nodes.first { it.id == "2" }
        assertTrue(instance.isSubgraphInstance)
        // The instance's title is the subgraph's name.
        assertEquals("Sample", instance.title)
        assertTrue(level.subgraphs!!.contains("sub-1"))
    }
}
