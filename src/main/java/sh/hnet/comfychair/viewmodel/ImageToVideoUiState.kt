/*
 * Holds the full state of the image-to-video screen as one immutable value, made of the shared
 * GenerationParams group, the shared VideoResult group, the list of workflows to choose from, and
 * the screen's own source-image, view-mode and upload fields. Every property that
 * CommonGenerationState and VideoResultState require is overridden here as a getter that reads
 * straight from params or video. A caller changes state by copying this class with a new params or
 * video value, and every forwarded property then follows. The defaults start on the SOURCE view
 * with no source image, no source server, no upload running and params from
 * getVideoScreenDefaults().
 */
package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap
import sh.hnet.comfychair.ui.components.config.CommonGenerationState
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.viewmodel.base.VideoResult
import sh.hnet.comfychair.viewmodel.base.VideoResultState
import sh.hnet.comfychair.viewmodel.base.getVideoScreenDefaults

/**
 * UI state for the Image to Video screen.
 * Holds the screen-specific state composed of shared state groups.
 * Implements only video-applicable state interfaces.
 */
data class ImageToVideoUiState(
    // Shared generation parameters
    val params: GenerationParams = getVideoScreenDefaults(),
    // Shared video result state
    val video: VideoResult = VideoResult(),
    // Workflow selection
    val availableWorkflows: List<WorkflowItem> = emptyList(),
    // Image to Video-specific
    val viewMode: ImageToVideoViewMode = ImageToVideoViewMode.SOURCE,
    val sourceImage: Bitmap? = null,
    val sourceServer: ServerSource? = null,
    val isUploading: Boolean = false
) : CommonGenerationState, VideoResultState {

    // ====== Params Delegations ======
    override val positivePrompt get() = params.positivePrompt
    /**
     * Each override below has a custom getter and no backing field, so it is read from params on
     * every access. Its type is the type of the params property, which Kotlin infers from the
     * expression.
     */
    override val negativePrompt get() = params.negativePrompt
    override val selectedCheckpoint get() = params.selectedCheckpoint
    override val availableCheckpoints get() = params.availableCheckpoints
    override val filteredCheckpoints get() = params.filteredCheckpoints
    /**
     * Each available list and its filtered list are separate params fields. This class passes both
     * through as they are and does no filtering of its own.
     */
    override val availableLoras get() = params.availableLoras
    override val filteredLoras get() = params.filteredLoras
    override val availableUnets get() = params.availableUnets
    override val filteredUnets get() = params.filteredUnets
    override val selectedUnet get() = params.selectedUnet
    override val selectedLoraName get() = params.selectedLoraName
    override val loraChain get() = params.loraChain
    /**
     * The high-noise and low-noise groups each have their own unet, LoRA chain and selected LoRA.
     * All six are forwarded one-to-one, apart from the single selectedUnet and loraChain above.
     */
    override val selectedHighnoiseUnet get() = params.selectedHighnoiseUnet
    override val highnoiseLoraChain get() = params.highnoiseLoraChain
    override val selectedHighnoiseLora get() = params.selectedHighnoiseLora
    override val selectedLownoiseUnet get() = params.selectedLownoiseUnet
    override val lownoiseLoraChain get() = params.lownoiseLoraChain
    override val selectedLownoiseLora get() = params.selectedLownoiseLora
    override val selectedTextEncoder get() = params.selectedTextEncoder
    override val availableTextEncoders get() = params.availableTextEncoders
    override val filteredTextEncoders get() = params.filteredTextEncoders
    override val selectedClip get() = params.selectedClip
    override val availableClips get() = params.availableClips
    override val filteredClips get() = params.filteredClips
    /**
     * The four numbered clip slots and their four filtered lists pair up by number. Slot 1 reads
     * filteredClips1, and so on up to slot 4.
     */
    override val selectedClip1 get() = params.selectedClip1
    override val selectedClip2 get() = params.selectedClip2
    override val selectedClip3 get() = params.selectedClip3
    override val selectedClip4 get() = params.selectedClip4
    override val filteredClips1 get() = params.filteredClips1
    override val filteredClips2 get() = params.filteredClips2
    override val filteredClips3 get() = params.filteredClips3
    override val filteredClips4 get() = params.filteredClips4
    override val selectedAudioVae get() = params.selectedAudioVae
    override val filteredAudioVaes get() = params.filteredAudioVaes
    override val availableVaes get() = params.availableVaes
    override val filteredVaes get() = params.filteredVaes
    override val selectedVae get() = params.selectedVae
    /**
     * Each numeric field comes with a matching Error property read from the same params object. A
     * value and its error can therefore change together in one params copy.
     */
    override val width get() = params.width
    override val widthError get() = params.widthError
    override val height get() = params.height
    override val heightError get() = params.heightError
    override val megapixels get() = params.megapixels
    override val megapixelsError get() = params.megapixelsError
    override val length get() = params.length
    override val lengthError get() = params.lengthError
    override val batchSize get() = params.batchSize
    override val batchSizeError get() = params.batchSizeError
    override val scaleBy get() = params.scaleBy
    override val scaleByError get() = params.scaleByError
    override val steps get() = params.steps
    override val stepsError get() = params.stepsError
    override val stopAtClipLayer get() = params.stopAtClipLayer
    override val stopAtClipLayerError get() = params.stopAtClipLayerError
    override val cfg get() = params.cfg
    override val cfgError get() = params.cfgError
    override val seed get() = params.seed
    override val seedError get() = params.seedError
    /**
     * randomSeed is forwarded next to seed and seedError. This class adds no logic linking them.
     */
    override val randomSeed get() = params.randomSeed
    override val fps get() = params.fps
    override val fpsError get() = params.fpsError
    override val sampler get() = params.sampler
    override val availableSamplers get() = params.availableSamplers
    override val scheduler get() = params.scheduler
    override val availableSchedulers get() = params.availableSchedulers
    override val upscaleMethod get() = params.upscaleMethod
    override val availableUpscaleMethods get() = params.availableUpscaleMethods
    override val filteredUpscaleMethods get() = params.filteredUpscaleMethods
    override val selectedLatentUpscaleModel get() = params.selectedLatentUpscaleModel
    override val availableLatentUpscaleModels get() = params.availableLatentUpscaleModels
    override val filteredLatentUpscaleModels get() = params.filteredLatentUpscaleModels
    override val denoise get() = params.denoise
    override val denoiseError get() = params.denoiseError
    override val capabilities get() = params.capabilities
    override val modelsLoaded get() = params.modelsLoaded
    /**
     * The selected workflow comes from params, but the list to choose from is the
     * availableWorkflows constructor field of this class. Changing one does not touch the other.
     */
    override val selectedWorkflowId get() = params.selectedWorkflowId
    override val selectedWorkflow get() = params.selectedWorkflow
    override val customValues get() = params.customValues
    override val workflowPlaceholders get() = params.workflowPlaceholders
    override val isLoadingModels get() = params.isLoadingModels
    /**
     * customValues, workflowPlaceholders and customErrors pass through unchanged, with no checks
     * here.
     */
    override val customErrors get() = params.customErrors

    // ====== Video Result Delegations ======
    override val isFetching get() = video.isFetching
    /**
     * These overrides read from video instead of params. Replacing video with a new VideoResult
     * changes all of them at once and leaves the params group as it is.
     */
    override val generationOutputs get() = video.generationOutputs
    override val currentResultIndex get() = video.currentResultIndex
    override val currentVideoUri get() = video.currentVideoUri
    /**
     * previewBitmap is read from the video result and is separate from the sourceImage field,
     * which holds the input bitmap.
     */
    override val previewBitmap get() = video.previewBitmap
}
