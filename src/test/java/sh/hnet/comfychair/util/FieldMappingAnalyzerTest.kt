/*
 * Runs FieldMappingAnalyzer on one parsed graph in which a ControlNetApplyAdvanced node sits
 * between the text encoders and the sampler. Prompt mappings are found by following the sampler's
 * positive and negative inputs back through that node to the encoders. The full mapping state for
 * the image-to-video type reports which required fields found no candidate node. Its JSON form
 * must rebuild a state that compares equal to the original.
 */
package sh.hnet.comfychair.util

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.workflow.NodeTypeRegistry
import sh.hnet.comfychair.workflow.WorkflowMappingState
import sh.hnet.comfychair.workflow.WorkflowParser

@RunWith(RobolectricTestRunner::class)
class FieldMappingAnalyzerTest {
    /** Negative first in the file, and a ControlNet node that takes both sides on the way. */
    private val workflow = """
        {"nodes": {
          "7": {"class_type": "CLIPTextEncode", "inputs": {"text": "blurry", "clip": ["4", 1]}, "_meta": {"title": "Bad"}},
          "6": {"class_type": "CLIPTextEncode", "inputs": {"text": "a red fox", "clip": ["4", 1]}},
          "4": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "m.safetensors"}},
          "8": {"class_type": "ControlNetApplyAdvanced", "inputs": {"positive": ["6", 0], "negative": ["7", 0]}},
          "3": {"class_type": "KSampler", "inputs": {"seed": 1, "steps": 20, "model": ["4", 0], "positive": ["8", 0], "negative": ["8", 1]}}
        }}
    """

    @Test
    fun findsThePromptsThroughTheConditioningChain() {
        val graph = WorkflowParser().parse(workflow)
        val prompts = FieldMappingAnalyzer.createPromptFieldMappings(graph, NodeTypeRegistry())
        // Node 7 comes first in the file, yet the positive mapping holds only node 6's text. The
        // role comes from which sampler input the chain reaches: ["8", 0] for positive and ["8",
        // 1] for negative, where node 8 takes node 6 as its positive and node 7 as its negative.
        assertEquals(listOf("a red fox"), prompts.getValue("positive_text").map { it.currentValue })
        assertEquals(listOf("7"), prompts.getValue("negative_text").map { it.nodeId })
    }

    @Test
    fun mappingStateChoosesCandidatesAndTravelsAsJson() {
        val graph = WorkflowParser().parse(workflow)
        val state = FieldMappingAnalyzer.createFieldMappingState(
            ApplicationProvider.getApplicationContext(), graph, WorkflowType.ITV, NodeTypeRegistry(),
        )
        // No image input: the image-to-video type cannot be satisfied.
        assertFalse(state.allRequiredFieldsMapped)
        assertEquals(listOf("image"), state.unmappedRequiredFields.map { it.fieldKey })
        val seed = state.fieldMappings.first { it.field.fieldKey == "seed" }
        // The seed field resolves to the KSampler's own input, node 3 key "seed", the only node
        // with a seed value.
        assertEquals("3" to "seed", seed.selectedCandidate!!.let { it.nodeId to it.inputKey })
        assertTrue(state.fieldMappings.first().field.isRequired)
        // A round trip through toJson and fromJson must keep every field mapping and its selected
        // candidate, so equality covers the whole state.
        assertEquals(state, WorkflowMappingState.fromJson(state.toJson()))
    }
}
