/*
 * Builds the model and option lists from the parsed node types as one immutable snapshot.
 * ConnectionManager publishes it after each /object_info load; the defaults form an empty,
 * not-loaded cache.
 */
package sh.hnet.comfychair.connection

import sh.hnet.comfychair.workflow.NodeTypeRegistry

/**
 * The model and option lists of the connected server, taken from its node types (GET
 * /object_info, as [NodeTypeRegistry] parsed it): each list gathers the choices of the list
 * inputs of that name (e.g. every `ckpt_name` for checkpoints).
 */
data class ModelCache(
    val checkpoints: List<String> = emptyList(),
    val unets: List<String> = emptyList(),
    val vaes: List<String> = emptyList(),
    val clips: List<String> = emptyList(),
    val loras: List<String> = emptyList(),
    val textEncoders: List<String> = emptyList(),
    val latentUpscaleModels: List<String> = emptyList(),
    val upscaleMethods: List<String> = emptyList(),
    val samplers: List<String> = emptyList(),
    val schedulers: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val isLoaded: Boolean = false
) {
    companion object {
        fun fromRegistry(registry: NodeTypeRegistry): ModelCache {
            // Collects the ENUM options of the named inputs from every node type whose class
            // passes nodeFilter.
            fun options(vararg inputNames: String, nodeFilter: (String) -> Boolean = { true }): List<String> {
                // A LinkedHashSet drops duplicates and keeps first-seen order; lists [a, b] and
                // [b, c] from two nodes give [a, b, c].
                val found = LinkedHashSet<String>()
                for (node in registry.definitions.values) {
                    if (!nodeFilter(node.classType)) continue
                    // Required inputs first, then optional ones, each in the order of inputNames.
                    for (required in listOf(true, false)) {
                        for (name in inputNames) {
                            // Inputs of other types, and names the node lacks, add nothing.
                            node.inputs.find { it.name == name && it.isRequired == required && it.type == "ENUM" }
                                ?.options?.let { found.addAll(it) }
                        }
                    }
                }
                return found.toList()
            }
            // latentUpscaleModels reads only node classes containing LatentUpscaleModel, and
            // upscaleMethods only those starting with LatentUpscale, so same-named inputs
            // elsewhere are ignored; isLoaded is set, isLoading stays false.
            return ModelCache(
                checkpoints = options("ckpt_name"),
                unets = options("unet_name"),
                vaes = options("vae_name"),
                clips = options("clip_name", "clip_name1", "clip_name2", "clip_name3", "clip_name4"),
                loras = options("lora_name"),
                textEncoders = options("text_encoder", "text_encoder_name"),
                latentUpscaleModels = options("model_name") { it.contains("LatentUpscaleModel") },
                upscaleMethods = options("upscale_method") { it.startsWith("LatentUpscale") },
                samplers = options("sampler_name"),
                schedulers = options("scheduler"),
                isLoaded = true
            )
        }
    }
}
