package sh.hnet.comfychair.model

/**
 * The values a workflow brings for its app-filled fields (the workflow's "defaults" object). A null
 * field has no default, so the screen's own fallback applies.
 */
data class WorkflowDefaults(
    val negativePrompt: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val megapixels: Float? = null,
    val length: Int? = null,
    val frameRate: Int? = null,
    val steps: Int? = null,
    val cfg: Float? = null,
    val samplerName: String? = null,
    val scheduler: String? = null,
    val seed: Long? = null,
    val denoise: Float? = null,
    val batchSize: Int? = null,
    val upscaleMethod: String? = null,
    val scaleBy: Float? = null,
    val stopAtClipLayer: Int? = null,
)
