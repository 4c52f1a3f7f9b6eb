package sh.hnet.comfychair.viewmodel

/**
 * Generation state for image/video creation progress tracking.
 *
 * @property isGenerating Whether generation is currently in progress
 * @property promptId The server-assigned ID for the current generation
 * @property progress Current progress value (0-maxProgress)
 * @property maxProgress Maximum progress value
 * @property ownerId ID of the owner that initiated generation
 * @property contentType Type of content being generated
 */
data class GenerationState(
    val isGenerating: Boolean = false,
    val promptId: String? = null,
    val progress: Int = 0,
    val maxProgress: Int = 100,
    val ownerId: String? = null,
    val contentType: ContentType = ContentType.IMAGE
)
