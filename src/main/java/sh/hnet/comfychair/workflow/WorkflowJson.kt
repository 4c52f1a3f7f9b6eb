/*
 * Provides small helpers shared by the workflow parsing and editing code. They read JSON arrays
 * tolerantly, recognise API-format links and subgraph port targets, and pick unused names. They
 * also order a node's input rows for drawing and guess a node's category from its class name
 * alone.
 */
package sh.hnet.comfychair.workflow

import org.json.JSONArray
import org.json.JSONObject

/** The objects of [array] in order, entries that are not objects skipped; empty for null. */
fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

/** Extension form of [objects]. */
@JvmName("objectsOf")
fun JSONArray?.objects(): List<JSONObject> = objects(this)

/** Whether [value] is an API-format link: a two-element array of a node id and an output slot. */
fun isLink(value: Any?): Boolean =
    value is JSONArray && value.length() == 2 && value.opt(0) is String && value.opt(1) is Number

/** The `(nodeId, input)` targets of a subgraph input port, from its `targets` array. */
fun targetsOf(port: JSONObject): List<Pair<String, String>> {
    // A port without a targets array has no targets rather than raising an error.
    val targets = port.optJSONArray("targets") ?: return emptyList()
    // Entries that are not arrays are skipped, and the rest keep their order.
    return (0 until targets.length()).mapNotNull { index ->
        targets.optJSONArray(index)?.let { it.optString(0) to it.optString(1) }
    }
}

/** [base] when free, else the first of `base_2`, `base_3`, ... that [taken] does not claim. */
fun uniqueName(base: String, taken: (String) -> Boolean): String {
    // The suffixes start at 2: with seed and seed_2 taken, base seed yields seed_3.
    if (!taken(base)) return base
    var n = 2
    // The loop ends only when taken reports a free name.
    while (taken("${base}_$n")) n++
    return "${base}_$n"
}

/**
 * Socket rows (links and open slots) first, then the value rows, each keeping its order; the drawn
 * rows follow this order.
 */
fun sortInputsForLayout(inputs: Map<String, InputValue>): Map<String, InputValue> {
    // Everything that is not a Literal counts as a socket, so links and open slots go together;
    // partition keeps each group's order.
    val (literals, sockets) = inputs.entries.partition { it.value is InputValue.Literal }
    // LinkedHashMap keeps insertion order, and the layout engine finds a row by the key's index,
    // so this order decides where each row's socket is drawn.
    return LinkedHashMap<String, InputValue>().apply {
        sockets.forEach { put(it.key, it.value) }
        literals.forEach { put(it.key, it.value) }
    }
}

/** The broad category of a node type, judged by its class name. */
fun nodeCategoryOf(classType: String): NodeCategory = when {
    // The checks run top to bottom and the first match wins: LoadImage is INPUT,
    // CheckpointLoaderSimple is LOADER, KSampler is SAMPLER and EmptyLatentImage is LATENT.
    classType.startsWith("Load") && listOf("Image", "Video", "Audio", "Mask").any { it in classType } -> NodeCategory.INPUT
    "Loader" in classType -> NodeCategory.LOADER
    "TextEncode" in classType || "Conditioning" in classType -> NodeCategory.ENCODER
    "Sampler" in classType -> NodeCategory.SAMPLER
    "Latent" in classType -> NodeCategory.LATENT
    // This is checked before PROCESS, so SaveImage is OUTPUT even though it contains Image.
    listOf("Save", "Preview", "VideoCombine").any { it in classType } -> NodeCategory.OUTPUT
    listOf("VAE", "Image", "Upscale", "Video", "Mask").any { it in classType } -> NodeCategory.PROCESS
    else -> NodeCategory.OTHER
}

/** The value an input starts with: see [effectiveDefault]. */
fun getEffectiveDefault(definition: InputDefinition): Any? = definition.effectiveDefault

/** Extension form of [getEffectiveDefault]. */
@JvmName("effectiveDefaultOf")
fun InputDefinition.getEffectiveDefault(): Any? = effectiveDefault
