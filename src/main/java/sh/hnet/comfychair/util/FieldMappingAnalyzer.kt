/*
 * Builds, for each app field, the list of graph inputs that could carry it, then picks one input
 * per field. Prompt candidates come from a bounded breadth-first walk back from the samplers'
 * positive and negative inputs. Image, video and the name-matched fields come from literal inputs
 * filtered by name, class type or registry upload kind. createFieldMappingState orders the fields
 * required-first and picks each field's candidate from that combined map, skipping inputs that are
 * already taken.
 */
package sh.hnet.comfychair.util

import android.content.Context
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.workflow.FieldCandidate
import sh.hnet.comfychair.workflow.FieldDisplayRegistry
import sh.hnet.comfychair.workflow.FieldMappingState
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.NodeTypeRegistry
import sh.hnet.comfychair.workflow.RequiredField
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowMappingState
import sh.hnet.comfychair.workflow.WorkflowNode

/**
 * Finds, in a workflow graph, the inputs that can carry the app's fields: the prompt texts (traced
 * back from the samplers' positive and negative inputs), the source image or video, and the inputs
 * named like a field (seed, steps, ckpt_name, ...).
 */
object FieldMappingAnalyzer {
    const val POSITIVE_TEXT = "positive_text"
    const val NEGATIVE_TEXT = "negative_text"
    const val IMAGE = "image"
    const val VIDEO = "video"

    /**
     * Both reference images share the image field's candidate list, so they compete for the same
     * load nodes.
     */
    private val REFERENCE_IMAGES = listOf("reference_image_1", "reference_image_2")

    /** Fields mapped by input name: key to the input names that carry it. */
    private val BY_NAME: Map<String, Set<String>> = listOf(
        "seed", "steps", "cfg", "sampler_name", "scheduler", "denoise", "width", "height", "megapixels",
        "batch_size", "length", "frame_rate", "upscale_method", "scale_by", "stop_at_clip_layer", "ckpt_name",
        "unet_name", "vae_name", "audio_vae_name", "clip_name", "clip_name1", "clip_name2", "clip_name3",
        "clip_name4", "text_encoder_name", "latent_upscale_model", "lora_name",
    ).associateWith { setOf(it) } + mapOf("seed" to setOf("seed", "noise_seed"), "frame_rate" to setOf("frame_rate", "fps"))

    private val TEXT_NAMES = setOf("text", "prompt", "text_g", "text_l")
    /**
     * The walk covers 16 levels counting the starting nodes, so any text source more than 15 hops
     * beyond a sampler input is never reached.
     */
    private const val MAX_DEPTH = 16

    /**
     * Candidates for the prompt fields ([POSITIVE_TEXT], [NEGATIVE_TEXT]): the text inputs that
     * feed the samplers' positive and negative conditioning. Without samplers, text encoders
     * count as positive unless their title names them negative.
     */
    fun createPromptFieldMappings(graph: WorkflowGraph, registry: NodeTypeRegistry): Map<String, List<FieldCandidate>> {
        val byId = graph.nodes.associateBy { it.id }
        fun trace(side: String): List<FieldCandidate> {
            // The starts are the source nodes of connected positive or negative inputs, or of a
            // Guider's conditioning input, so the samplers themselves are never candidates.
            val starts = graph.nodes.flatMap { node ->
                node.inputs.filter { (name, value) ->
                    // A guider's single conditioning input is its positive side.
                    val named = sideOf(name) ?: "positive".takeIf { name == "conditioning" && "Guider" in node.classType }
                    value is InputValue.Connection && named == side
                }
                    .map { (it.value as InputValue.Connection).sourceNodeId }
            }
            // The insertion order of seen is the visit order, which fixes the order of the
            // returned candidates.
            val seen = LinkedHashSet<String>()
            var frontier = starts
            repeat(MAX_DEPTH) {
                // seen.add filters out nodes already visited, so cycles and shared sources are
                // expanded only once; an id missing from the graph contributes nothing.
                frontier = frontier.filter { seen.add(it) }.flatMap { id ->
                    val node = byId[id] ?: return@flatMap emptyList()
                    // Through a node that takes both sides, only this side is followed.
                    val sides = node.inputs.keys.filter { sideOf(it) != null }
                    node.inputs.filter { (name, value) ->
                        value is InputValue.Connection && (sides.size < 2 || sideOf(name) == side)
                    }.map { (it.value as InputValue.Connection).sourceNodeId }
                }
            }
            return seen.mapNotNull { byId[it] }.flatMap { textCandidates(it, registry) }
        }
        var positive = trace("positive")
        // A node reached from both sides is kept only as positive; for example, a single encoder
        // wired to both inputs yields no negative candidate.
        var negative = trace("negative").filter { candidate -> positive.none { it.nodeId == candidate.nodeId } }
        if (positive.isEmpty() && negative.isEmpty()) {
            // Only when neither walk finds text does every text-like input in the graph count,
            // split by whether its node's name contains "negative".
            val all = graph.nodes.flatMap { textCandidates(it, registry) }
            val (neg, pos) = all.partition { it.nodeName.contains("negative", ignoreCase = true) }
            positive = pos
            negative = neg
        }
        return mapOf(POSITIVE_TEXT to positive, NEGATIVE_TEXT to negative)
    }

    /** Candidates for every field the app knows, keyed by field. */
    fun createFieldMappings(graph: WorkflowGraph, registry: NodeTypeRegistry): Map<String, List<FieldCandidate>> {
        // Being a LinkedHashMap, the result keeps its order: the prompts, then image, the
        // reference images, video and the name-matched fields. createFieldMappingState relies on
        // this order.
        val result = LinkedHashMap(createPromptFieldMappings(graph, registry))
        // An image candidate is a literal input named image, on a node whose class starts with
        // LoadImage or whose registry definition uploads images.
        result[IMAGE] = literalCandidates(graph) { node, name ->
            name == "image" && (node.classType.startsWith("LoadImage") || registry.getInputDefinition(node.classType, name)?.uploadKind == "image")
        }
        REFERENCE_IMAGES.forEach { result[it] = result.getValue(IMAGE) }
        result[VIDEO] = literalCandidates(graph) { node, name ->
            (name == "video" || name == "file") &&
                (node.classType.startsWith("LoadVideo") || registry.getInputDefinition(node.classType, name)?.uploadKind == "video")
        }
        // Name matches ignore the node class, so every literal seed input in the graph, on any
        // node, is a seed candidate.
        for ((key, names) in BY_NAME) result[key] = literalCandidates(graph) { _, name -> name in names }
        // An input already holding a field's placeholder is that field's candidate too.
        for ((target, key) in graph.mappedFields) {
            // A mapped position whose node is no longer in the graph is skipped.
            val node = graph.nodes.firstOrNull { it.id == target.first } ?: continue
            val list = result[key].orEmpty()
            // The placeholder's input is added only if it is not already listed; this covers
            // inputs whose names do not match the field.
            if (list.none { it.nodeId == target.first && it.inputKey == target.second }) {
                result[key] = list + candidate(node, target.second)
            }
        }
        return result
    }

    /**
     * The mapping state of [graph] as a workflow of [type]: the type's required fields, then each
     * other field with candidates. A field already placed in the graph keeps its place; otherwise
     * its first candidate that no earlier field has taken is chosen.
     */
    fun createFieldMappingState(
        context: Context,
        graph: WorkflowGraph,
        type: WorkflowType,
        registry: NodeTypeRegistry,
    ): WorkflowMappingState {
        val candidates = createFieldMappings(graph, registry)
        val required = WorkflowManager.REQUIRED_PLACEHOLDERS.getValue(type)
        // Required fields are listed even when they have no candidates; optional fields appear
        // only when they have at least one.
        val keys = required + candidates.filter { it.key !in required && it.value.isNotEmpty() }.keys
        // Positions that already hold any field's placeholder start out taken, so a newly chosen
        // field does not claim another field's input.
        val taken = graph.mappedFields.keys.toMutableSet()
        return WorkflowMappingState(keys.map { key ->
            val list = candidates[key].orEmpty()
            val placed = list.indexOfFirst { graph.mappedFields[it.nodeId to it.inputKey] == key }
            // chosen is -1 when every candidate is taken; getOrNull then adds nothing. For
            // example, with two load-image nodes and no placeholders, image takes the first,
            // reference_image_1 the second, and reference_image_2 gets -1.
            val chosen = if (placed >= 0) placed else list.indexOfFirst { (it.nodeId to it.inputKey) !in taken }
            list.getOrNull(chosen)?.let { taken.add(it.nodeId to it.inputKey) }
            FieldMappingState(RequiredField(key, FieldDisplayRegistry.getDisplayName(context, key), key in required), list, chosen)
        })
    }

    private fun sideOf(inputName: String): String? = when (inputName) {
        "positive" -> "positive"
        "negative" -> "negative"
        else -> null
    }

    /** The node's text-like literal inputs: multiline strings, or inputs named like a prompt. */
    private fun textCandidates(node: WorkflowNode, registry: NodeTypeRegistry): List<FieldCandidate> =
        node.inputs.filter { (name, value) ->
            val definition = registry.getInputDefinition(node.classType, name)
            // Only literal string values qualify, so a text input fed by a connection is never a
            // prompt candidate.
            value is InputValue.Literal && value.value is String &&
                (name in TEXT_NAMES || (definition?.type == "STRING" && definition.multiline))
        }.map { candidate(node, it.key) }

    private fun literalCandidates(graph: WorkflowGraph, accepts: (WorkflowNode, String) -> Boolean): List<FieldCandidate> =
        graph.nodes.flatMap { node ->
            node.inputs.filter { (name, value) -> value is InputValue.Literal && accepts(node, name) }.map { candidate(node, it.key) }
        }

    /**
     * The value is the literal currently at that input, or null when the input is a connection or
     * absent.
     */
    private fun candidate(node: WorkflowNode, input: String) =
        FieldCandidate(node.id, node.title, node.classType, input, (node.inputs[input] as? InputValue.Literal)?.value)
}
