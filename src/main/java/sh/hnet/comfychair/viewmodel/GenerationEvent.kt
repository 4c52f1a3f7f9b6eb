package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap

/** What the generation view model tells a screen's view model about that screen's jobs. */
sealed class GenerationEvent {
    /** A live preview frame of the running job. */
    data class PreviewImage(val bitmap: Bitmap) : GenerationEvent()
    /** An image job finished; its outputs are in the server's history. */
    data class ImageGenerated(val promptId: String) : GenerationEvent()
    /** A video job finished; its outputs are in the server's history. */
    data class VideoGenerated(val promptId: String) : GenerationEvent()
    /** The WebSocket dropped while a job was running; it may still finish on the server. */
    data object ConnectionLostDuringGeneration : GenerationEvent()
    /** The screen registered again while its job runs; the old preview is stale. */
    data object ClearPreviewForResume : GenerationEvent()
}
