/*
 * Holds the generation settings a parse yields. Every field defaults to null or an empty list, so
 * an instance can be built from only the values that are known.
 */
package sh.hnet.comfychair.util

data class GenerationMetadata(
    val positivePrompt: String? = null,
    val negativePrompt: String? = null,
    val seed: Long? = null,
    val steps: Int? = null,
    val cfg: Double? = null,
    val sampler: String? = null,
    val scheduler: String? = null,
    val models: List<String> = emptyList(),
    val loras: List<LoraInfo> = emptyList(),
    val width: Int? = null,
    val height: Int? = null,
    val vaes: List<String> = emptyList(),
    val unets: List<String> = emptyList()
)
