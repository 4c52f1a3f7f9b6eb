/*
 * Holds the last values a user chose for one workflow and converts them to and from a flat JSON
 * object keyed by the field names. toJson and fromJson work as a pair: toJson leaves unset fields
 * out and fromJson maps an absent key back to null, so set and unset fields survive a round trip.
 * LoRA chains and node attribute edits travel as JSON strings inside that object, custom values as
 * a nested object.
 */
package sh.hnet.comfychair.model

import org.json.JSONObject

/**
 * The values a user last chose for one workflow on one server: numbers, sampler, models, the LoRA
 * chains (JSON of [LoraSelection.toJsonString]), custom field values, and the node attribute edits
 * (JSON object: node id to an object of input name to value). A null field was never set.
 */
data class WorkflowValues(
    val width: Int? = null,
    val height: Int? = null,
    val steps: Int? = null,
    val cfg: Float? = null,
    val samplerName: String? = null,
    val scheduler: String? = null,
    val negativePrompt: String? = null,
    val megapixels: Float? = null,
    val length: Int? = null,
    val frameRate: Int? = null,
    val checkpoint: String? = null,
    val unet: String? = null,
    val lora: String? = null,
    val vae: String? = null,
    val clip: String? = null,
    val clip1: String? = null,
    val clip2: String? = null,
    val clip3: String? = null,
    val clip4: String? = null,
    val textEncoder: String? = null,
    val latentUpscaleModel: String? = null,
    val audioVae: String? = null,
    val highnoiseUnet: String? = null,
    val lownoiseUnet: String? = null,
    val highnoiseLora: String? = null,
    val lownoiseLora: String? = null,
    val loraChain: String? = null,
    val highnoiseLoraChain: String? = null,
    val lownoiseLoraChain: String? = null,
    val nodeAttributeEdits: String? = null,
    val seed: Long? = null,
    val randomSeed: Boolean? = null,
    val denoise: Float? = null,
    val batchSize: Int? = null,
    val upscaleMethod: String? = null,
    val scaleBy: Float? = null,
    val stopAtClipLayer: Int? = null,
    val customValues: Map<String, String>? = null,
) {
    /** The stored form; null fields are left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        // JSONObject.put with a null value removes the key, so every null field is simply absent;
        // floats are written as doubles, so cfg 7.5f becomes 7.5.
        put("width", width); put("height", height); put("steps", steps); put("cfg", cfg?.toDouble())
        put("samplerName", samplerName); put("scheduler", scheduler); put("negativePrompt", negativePrompt)
        put("megapixels", megapixels?.toDouble()); put("length", length); put("frameRate", frameRate)
        put("checkpoint", checkpoint); put("unet", unet); put("lora", lora); put("vae", vae); put("clip", clip)
        put("clip1", clip1); put("clip2", clip2); put("clip3", clip3); put("clip4", clip4)
        put("textEncoder", textEncoder); put("latentUpscaleModel", latentUpscaleModel); put("audioVae", audioVae)
        put("highnoiseUnet", highnoiseUnet); put("lownoiseUnet", lownoiseUnet)
        put("highnoiseLora", highnoiseLora); put("lownoiseLora", lownoiseLora)
        put("loraChain", loraChain); put("highnoiseLoraChain", highnoiseLoraChain)
        put("lownoiseLoraChain", lownoiseLoraChain); put("nodeAttributeEdits", nodeAttributeEdits)
        put("seed", seed); put("randomSeed", randomSeed); put("denoise", denoise?.toDouble())
        put("batchSize", batchSize); put("upscaleMethod", upscaleMethod); put("scaleBy", scaleBy?.toDouble())
        // customValues becomes a nested object of string values; an empty map still writes an
        // empty object.
        put("stopAtClipLayer", stopAtClipLayer); put("customValues", customValues?.let { JSONObject(it) })
    }

    companion object {
        fun fromJson(json: JSONObject): WorkflowValues {
            // has() tells an absent key from a present one, so only absent keys give null; a
            // present non-string value becomes its string form.
            fun str(key: String) = if (json.has(key)) json.optString(key) else null
            // A present value that isn't a number gives 0, not null.
            fun int(key: String) = if (json.has(key)) json.optInt(key) else null
            // A present non-numeric value gives NaN; a double such as 0.800000011920929, written
            // for 0.8f, reads back as 0.8f.
            fun float(key: String) = if (json.has(key)) json.optDouble(key).toFloat() else null
            // seed and randomSeed use the same has() test, with optLong and optBoolean;
            // customValues is null when absent or not an object, and each of its values is read as
            // a string.
            return WorkflowValues(
                width = int("width"), height = int("height"), steps = int("steps"), cfg = float("cfg"),
                samplerName = str("samplerName"), scheduler = str("scheduler"), negativePrompt = str("negativePrompt"),
                megapixels = float("megapixels"), length = int("length"), frameRate = int("frameRate"),
                checkpoint = str("checkpoint"), unet = str("unet"), lora = str("lora"), vae = str("vae"),
                clip = str("clip"), clip1 = str("clip1"), clip2 = str("clip2"), clip3 = str("clip3"),
                clip4 = str("clip4"), textEncoder = str("textEncoder"), latentUpscaleModel = str("latentUpscaleModel"),
                audioVae = str("audioVae"), highnoiseUnet = str("highnoiseUnet"), lownoiseUnet = str("lownoiseUnet"),
                highnoiseLora = str("highnoiseLora"), lownoiseLora = str("lownoiseLora"),
                loraChain = str("loraChain"), highnoiseLoraChain = str("highnoiseLoraChain"),
                lownoiseLoraChain = str("lownoiseLoraChain"), nodeAttributeEdits = str("nodeAttributeEdits"),
                seed = if (json.has("seed")) json.optLong("seed") else null,
                randomSeed = if (json.has("randomSeed")) json.optBoolean("randomSeed") else null,
                denoise = float("denoise"), batchSize = int("batchSize"), upscaleMethod = str("upscaleMethod"),
                scaleBy = float("scaleBy"), stopAtClipLayer = int("stopAtClipLayer"),
                customValues = json.optJSONObject("customValues")?.let { values ->
                    values.keys().asSequence().associateWith { values.optString(it) }
                },
            )
        }
    }
}
