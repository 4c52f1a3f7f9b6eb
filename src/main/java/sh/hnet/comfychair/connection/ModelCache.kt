package sh.hnet.comfychair.connection

import org.json.JSONArray
import org.json.JSONObject

/**
 * The model and option lists of the connected server, taken from GET /object_info: each list
 * gathers the options of the node inputs of that name (e.g. every `ckpt_name` for checkpoints).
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
        fun fromObjectInfo(objectInfo: JSONObject): ModelCache {
            fun options(vararg inputNames: String, nodeFilter: (String) -> Boolean = { true }): List<String> {
                val found = LinkedHashSet<String>()
                for (classType in objectInfo.keys()) {
                    if (!nodeFilter(classType)) continue
                    val input = objectInfo.optJSONObject(classType)?.optJSONObject("input") ?: continue
                    for (section in listOf("required", "optional")) {
                        val inputs = input.optJSONObject(section) ?: continue
                        for (name in inputNames) {
                            comboOptions(inputs.optJSONArray(name))?.let { found.addAll(it) }
                        }
                    }
                }
                return found.toList()
            }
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

        /** The choices of a list input: `[[a, b], {...}]` or `["COMBO", {"options": [a, b]}]`. */
        private fun comboOptions(spec: JSONArray?): List<String>? {
            val list = when (val head = spec?.opt(0)) {
                is JSONArray -> head
                "COMBO" -> spec.optJSONObject(1)?.optJSONArray("options")
                else -> null
            } ?: return null
            return (0 until list.length()).map { list.opt(it).toString() }
        }
    }
}
