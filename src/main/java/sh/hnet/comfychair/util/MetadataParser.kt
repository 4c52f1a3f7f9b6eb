/*
 * Turns a prompt graph JSON into a GenerationMetadata. It first collects the nodes that have a
 * class_type, ordered by numeric id, then runs small local helpers over them. linked resolves a
 * [nodeId, slot] link, text follows links to the prompt string, and literal reads a value inline
 * or from a linked node. value and strings gather sampler settings and model names. The result is
 * null for unparsable JSON or a graph without nodes; fields that can't be found are null or empty.
 */
package sh.hnet.comfychair.util

import org.json.JSONArray
import org.json.JSONObject

/** Reads the generation parameters out of an API-format prompt JSON (`{nodeId: {class_type, inputs}}`). */
object MetadataParser {
    /**
     * The input names tried, in this order, when a linked node should hold the prompt text.
     */
    private val TEXT_INPUTS = listOf("text", "prompt", "prompt_text", "text_g", "string", "value", "conditioning")
    /**
     * Bounds how far text follows links, so a cycle in the graph stops once depth passes 16
     * instead of recursing without end.
     */
    private const val MAX_DEPTH = 16

    fun parseWorkflowJson(json: String): GenerationMetadata? {
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            return null
        }
        // Accepts both a wrapper with a prompt member and the bare node map.
        val prompt = root.optJSONObject("prompt") ?: root
        // Numeric ids sort by value, so "10" follows "9"; ids that aren't numbers go last, ordered
        // as strings. This order decides which node wins in value, strings and size.
        val nodes = prompt.keys().asSequence()
            .mapNotNull { id -> prompt.optJSONObject(id)?.takeIf { it.has("class_type") }?.let { id to it } }
            .sortedWith(compareBy({ it.first.toIntOrNull() ?: Int.MAX_VALUE }, { it.first }))
            .toList()
        if (nodes.isEmpty()) return null
        val byId = nodes.toMap()
        fun inputs(node: JSONObject): JSONObject = node.optJSONObject("inputs") ?: JSONObject()
        // A link is a two-element array [nodeId, outputSlot]. The id is compared as a string, so
        // both "4" and 4 find node "4"; any other array or an unknown id gives null.
        fun linked(value: Any?): Pair<JSONObject, Int>? =
            (value as? JSONArray)?.takeIf { it.length() == 2 }?.let { link -> byId[link.opt(0).toString()]?.let { it to link.optInt(1) } }

        // A link is followed to the node that holds the text; a node with positive and negative
        // inputs passes on the one its output slot names (0 = positive, 1 = negative).
        fun text(value: Any?, depth: Int = 0): String? {
            if (value is String) return value
            val (node, slot) = linked(value) ?: return null
            // A ConditioningZeroOut node ends the search with no text.
            if (depth > MAX_DEPTH || node.optString("class_type") == "ConditioningZeroOut") return null
            val nodeInputs = inputs(node)
            if (nodeInputs.has("positive") && nodeInputs.has("negative")) {
                return text(nodeInputs.opt(if (slot == 0) "positive" else "negative"), depth + 1)
            }
            // Otherwise the first text input that resolves wins, each followed one level deeper.
            // For example, inputs {text: ["5", 0]} lead on to node 5's own text inputs.
            return TEXT_INPUTS.firstNotNullOfOrNull { name -> nodeInputs.opt(name)?.let { text(it, depth + 1) } }
        }

        // A linked node supplies its own value input, for example a node feeding a seed. A link
        // without that value, or any other array, gives null; plain values are returned as they
        // are.
        fun literal(value: Any?): Any? = linked(value)?.let { inputs(it.first).opt("value") } ?: value.takeIf { it !is JSONArray }

        // The sampler is the first node with both positive and steps inputs. Without one, the
        // positive prompt falls back to a prompt_text or text value and the negative prompt is
        // null.
        val sampler = nodes.map { it.second }.firstOrNull { inputs(it).has("positive") && inputs(it).has("steps") }
        // The sampler's value first, else the first node's that has one.
        fun value(vararg names: String): Any? =
            (listOfNotNull(sampler) + nodes.map { it.second }).firstNotNullOfOrNull { node ->
                names.firstNotNullOfOrNull { name -> literal(inputs(node).opt(name))?.takeIf { it != JSONObject.NULL } }
            }
        // Collects the non-empty string values of one input across the nodes whose class_type
        // passes the filter, in node order and without duplicates.
        fun strings(name: String, classFilter: (String) -> Boolean = { true }): List<String> =
            nodes.map { it.second }.filter { classFilter(it.optString("class_type")) }
                .mapNotNull { (literal(inputs(it).opt(name)) as? String)?.takeIf(String::isNotEmpty) }.distinct()

        // Width and height come from the same node, the first where both resolve to numbers, so
        // they are never mixed across nodes.
        val size = nodes.map { inputs(it.second) }.firstOrNull { literal(it.opt("width")) is Number && literal(it.opt("height")) is Number }
        val loras = nodes.map { inputs(it.second) }.mapNotNull { node ->
            val name = literal(node.opt("lora_name")) as? String ?: return@mapNotNull null
            // strength_model is preferred to strength; when neither is a number, the LoRA is
            // reported at 1.0.
            val strength = (literal(node.opt("strength_model")) ?: literal(node.opt("strength"))) as? Number
            LoraInfo(name, strength?.toDouble() ?: 1.0)
        }
        // The seed comes from seed or noise_seed. Checkpoint names come only from nodes whose
        // class_type contains "Checkpoint", while VAE and UNet names come from any node.
        return GenerationMetadata(
            positivePrompt = sampler?.let { text(inputs(it).opt("positive")) } ?: value("prompt_text", "text") as? String,
            negativePrompt = sampler?.let { text(inputs(it).opt("negative")) },
            seed = (value("seed", "noise_seed") as? Number)?.toLong(),
            steps = (value("steps") as? Number)?.toInt(),
            cfg = (value("cfg") as? Number)?.toDouble(),
            sampler = value("sampler_name") as? String,
            scheduler = value("scheduler") as? String,
            models = strings("ckpt_name") { it.contains("Checkpoint") },
            loras = loras,
            width = (size?.let { literal(it.opt("width")) } as? Number)?.toInt(),
            height = (size?.let { literal(it.opt("height")) } as? Number)?.toInt(),
            vaes = strings("vae_name"),
            unets = strings("unet_name"),
        )
    }
}
