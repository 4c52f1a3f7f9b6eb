/*
 * Holds the whole state of the video-to-video screen as one immutable value: shared generation
 * settings sit in params, the fetched result sits in video, and the remaining fields describe the
 * source video and its upload. Every interface property is a computed getter that reads through to
 * params or video, so it has no storage of its own. To change a forwarded value, copy params or
 * video with the new value, then copy this state with that object. The getters then return the new
 * value, and nothing else needs to be kept in sync.
 */
package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap
import android.net.Uri
import sh.hnet.comfychair.ui.components.config.CommonGenerationState
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.viewmodel.base.VideoResult
import sh.hnet.comfychair.viewmodel.base.VideoResultState
import sh.hnet.comfychair.viewmodel.base.getVideoScreenDefaults

/**
 * Only the eight constructor values take part in equals, hashCode, copy and componentN, because
 * the overrides are body getters. Two states compare equal exactly when params, video and the six
 * screen fields are equal. A fresh state starts from getVideoScreenDefaults(), an empty
 * VideoResult, no workflows, the SOURCE view, no source video or frame, and isUploading false.
 */
data class VideoToVideoUiState(
    // Adopted shared state
    val params: GenerationParams = getVideoScreenDefaults(),
    val video: VideoResult = VideoResult(),
    val availableWorkflows: List<WorkflowItem> = emptyList(),

    // Screen-specific: source video
    val viewMode: VideoToVideoViewMode = VideoToVideoViewMode.SOURCE,
    val sourceVideoUri: Uri? = null,
    val sourceServer: ServerSource? = null,
    val sourceFrame: Bitmap? = null,       // Frame taken from the source video

    // Screen-specific: upload state
    val isUploading: Boolean = false
) : CommonGenerationState,
    VideoResultState {
    // Forwarding getters for CommonGenerationState fields
    override val positivePrompt get() = params.positivePrompt
    /**
     * Each getter is evaluated on every read and never cached. After a copy that replaces params,
     * for example params.copy(negativePrompt = "x"), this property returns "x" with no further
     * step.
     */
    override val negativePrompt get() = params.negativePrompt
    override val workflowPlaceholders get() = params.workflowPlaceholders
    override val selectedWorkflow get() = params.selectedWorkflow
    override val selectedWorkflowId get() = params.selectedWorkflowId
    override val capabilities get() = params.capabilities
    override val modelsLoaded get() = params.modelsLoaded
    override val availableCheckpoints get() = params.availableCheckpoints
    override val filteredCheckpoints get() = params.filteredCheckpoints
    override val selectedCheckpoint get() = params.selectedCheckpoint
    override val availableSamplers get() = params.availableSamplers
    override val sampler get() = params.sampler
    override val availableSchedulers get() = params.availableSchedulers
    override val scheduler get() = params.scheduler
    override val steps get() = params.steps
    override val cfg get() = params.cfg
    override val denoise get() = params.denoise
    override val batchSize get() = params.batchSize
    override val randomSeed get() = params.randomSeed
    override val seed get() = params.seed
    override val availableLoras get() = params.availableLoras
    override val filteredLoras get() = params.filteredLoras
    override val selectedLoraName get() = params.selectedLoraName
    override val loraChain get() = params.loraChain
    override val highnoiseLoraChain get() = params.highnoiseLoraChain
    override val lownoiseLoraChain get() = params.lownoiseLoraChain
    override val customValues get() = params.customValues
    override val customErrors get() = params.customErrors
    /**
     * isFetching is read from video rather than params, so it follows the result object's fetch
     * status and not the settings.
     */
    override val isFetching get() = video.isFetching
    override val isLoadingModels get() = params.isLoadingModels
    override val availableUnets get() = params.availableUnets
    override val filteredUnets get() = params.filteredUnets
    override val selectedUnet get() = params.selectedUnet
    override val availableClips get() = params.availableClips
    override val filteredClips get() = params.filteredClips
    override val selectedClip get() = params.selectedClip
    override val availableVaes get() = params.availableVaes
    override val filteredVaes get() = params.filteredVaes
    override val selectedVae get() = params.selectedVae
    override val availableTextEncoders get() = params.availableTextEncoders
    override val filteredTextEncoders get() = params.filteredTextEncoders
    override val selectedTextEncoder get() = params.selectedTextEncoder
    override val selectedHighnoiseUnet get() = params.selectedHighnoiseUnet
    override val selectedLownoiseUnet get() = params.selectedLownoiseUnet
    override val selectedClip1 get() = params.selectedClip1
    override val filteredClips1 get() = params.filteredClips1
    override val selectedClip2 get() = params.selectedClip2
    override val filteredClips2 get() = params.filteredClips2
    override val selectedClip3 get() = params.selectedClip3
    override val filteredClips3 get() = params.filteredClips3
    override val selectedClip4 get() = params.selectedClip4
    override val filteredClips4 get() = params.filteredClips4
    override val filteredAudioVaes get() = params.filteredAudioVaes
    override val selectedAudioVae get() = params.selectedAudioVae
    override val selectedHighnoiseLora get() = params.selectedHighnoiseLora
    override val selectedLownoiseLora get() = params.selectedLownoiseLora
    override val availableLatentUpscaleModels get() = params.availableLatentUpscaleModels
    override val filteredLatentUpscaleModels get() = params.filteredLatentUpscaleModels
    override val selectedLatentUpscaleModel get() = params.selectedLatentUpscaleModel
    /**
     * The raw width and height are forwarded alongside their separate error values. A caller has
     * to check widthError or heightError itself, because a value can be present while its error is
     * also set.
     */
    override val width get() = params.width
    override val height get() = params.height
    override val widthError get() = params.widthError
    override val heightError get() = params.heightError
    override val megapixels get() = params.megapixels
    override val megapixelsError get() = params.megapixelsError
    /**
     * Like isFetching, previewBitmap comes from video. Replacing video with a fresh VideoResult
     * therefore also clears the preview shown through this state.
     */
    override val previewBitmap get() = video.previewBitmap
    override val stepsError get() = params.stepsError
    override val cfgError get() = params.cfgError
    override val denoiseError get() = params.denoiseError
    override val batchSizeError get() = params.batchSizeError
    override val seedError get() = params.seedError
    override val availableUpscaleMethods get() = params.availableUpscaleMethods
    override val filteredUpscaleMethods get() = params.filteredUpscaleMethods
    override val upscaleMethod get() = params.upscaleMethod
    override val scaleBy get() = params.scaleBy
    override val scaleByError get() = params.scaleByError
    override val stopAtClipLayer get() = params.stopAtClipLayer
    override val stopAtClipLayerError get() = params.stopAtClipLayerError

    // Forwarding getters for VideoResultState fields
    override val currentVideoUri get() = video.currentVideoUri
    /**
     * The result getters all come from video, so the current URI, index and output list always
     * describe the same VideoResult instance.
     */
    override val currentResultIndex get() = video.currentResultIndex
    override val generationOutputs get() = video.generationOutputs

    // Forwarding getters for video length and frame rate
    override val length get() = params.length
    /**
     * length and fps and their errors are read from params, like the other generation settings,
     * even though they are grouped here apart from the CommonGenerationState getters.
     */
    override val fps get() = params.fps
    override val lengthError get() = params.lengthError
    override val fpsError get() = params.fpsError
}
