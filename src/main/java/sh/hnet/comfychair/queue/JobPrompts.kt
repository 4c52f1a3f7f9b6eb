package sh.hnet.comfychair.queue

import java.util.Collections
import org.json.JSONObject
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.util.FieldMappingAnalyzer
import sh.hnet.comfychair.workflow.NodeTypeRegistry
import sh.hnet.comfychair.workflow.WorkflowParser

/**
 * Resolves a job's positive prompt text from its workflow, with a cache keyed by
 * prompt id that keeps at most [MAX_KEPT] entries in access order.
 *
 * The node holding the positive text is located with the `positive_text` field
 * analysis, and its value is trimmed. The result is cached (including "not found").
 */
object JobPrompts {
    private const val MAX_KEPT = 200

    private val cache = Collections.synchronizedMap(
        object : LinkedHashMap<String, String>(64, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, String>?
            ): Boolean = size > MAX_KEPT
        }
    )

    /**
     * The trimmed positive prompt text for [promptId], resolved from its workflow
     * [workflow] using [registry]. Returns null when there is no workflow or no
     * positive-text field. Cached per prompt id.
     */
    fun of(promptId: String, workflow: JSONObject?, registry: NodeTypeRegistry = ConnectionManager.nodeTypeRegistry): String? {
        // An empty string is the cached marker for "no prompt", so a miss is not resolved again;
        // it is turned back into null here and on return.
        cache[promptId]?.let { return it.ifEmpty { null } }
        // `orEmpty` stores a null result as the empty marker.
        val result = workflow?.let { positivePrompt(it, registry) }.orEmpty()
        cache[promptId] = result
        return result.ifEmpty { null }
    }

    private fun positivePrompt(workflow: JSONObject, registry: NodeTypeRegistry): String? {
        return try {
            val graph = WorkflowParser(false).parse(workflow.toString())
            val fields = FieldMappingAnalyzer.createPromptFieldMappings(graph, registry)
            val candidates = fields["positive_text"] ?: emptyList()
            // Pick the first candidate with non-blank text.
            candidates.firstNotNullOfOrNull {
                (it.currentValue as? String)?.trim()?.takeIf { text -> text.isNotEmpty() }
            }
        } catch (_: Exception) {
            null // extraction failures yield no prompt
        }
    }
}
