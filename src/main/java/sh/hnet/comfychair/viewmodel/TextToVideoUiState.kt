/*
 * Holds the Text to Video screen state as one parameter bundle, one video-result bundle and a
 * workflow list, and exposes it through CommonGenerationState and VideoResultState so that shared
 * config and result UI can read it. Every override here is a getter with no backing field that
 * reads from params or video on each access. Those two nested values are therefore the single
 * source for the flat properties. A change is made by building a new instance with copy that
 * replaces params or video, and the forwarded values follow on their own. The generated equals,
 * hashCode, copy and toString cover only the three constructor values.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.ui.components.config.CommonGenerationState
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.viewmodel.base.VideoResult
import sh.hnet.comfychair.viewmodel.base.VideoResultState
import sh.hnet.comfychair.viewmodel.base.getVideoScreenDefaults

// UI state for Text to Video screen
data class TextToVideoUiState(
    val params: GenerationParams = getVideoScreenDefaults(),
    val video: VideoResult = VideoResult(),
    val availableWorkflows: List<WorkflowItem> = emptyList()
) : CommonGenerationState, VideoResultState {
    /**
     * Each getter's type is inferred from the matching property on params, so it must stay
     * compatible with the type the interface declares. A property added to either interface needs
     * a forwarding line here, unless the interface gives it a body.
     */
    override val availableCheckpoints get() = params.availableCheckpoints
    override val availableLoras get() = params.availableLoras
    override val availableSamplers get() = params.availableSamplers
    override val availableSchedulers get() = params.availableSchedulers
    /**
     * The filtered lists are read from params just as they are stored there; this class does no
     * filtering of its own.
     */
    override val filteredCheckpoints get() = params.filteredCheckpoints
    override val filteredLoras get() = params.filteredLoras
    override val filteredClips1 get() = params.filteredClips1
    override val filteredClips2 get() = params.filteredClips2
    override val filteredClips3 get() = params.filteredClips3
    override val filteredClips4 get() = params.filteredClips4
    override val filteredClips get() = params.filteredClips
    override val filteredTextEncoders get() = params.filteredTextEncoders
    override val filteredUnets get() = params.filteredUnets
    override val filteredVaes get() = params.filteredVaes
    override val filteredLatentUpscaleModels get() = params.filteredLatentUpscaleModels
    override val filteredAudioVaes get() = params.filteredAudioVaes
    override val filteredUpscaleMethods get() = params.filteredUpscaleMethods
    override val availableClips get() = params.availableClips
    override val availableTextEncoders get() = params.availableTextEncoders
    override val availableUnets get() = params.availableUnets
    override val availableVaes get() = params.availableVaes
    override val availableLatentUpscaleModels get() = params.availableLatentUpscaleModels
    override val availableUpscaleMethods get() = params.availableUpscaleMethods
    override val selectedClip get() = params.selectedClip
    override val selectedTextEncoder get() = params.selectedTextEncoder
    override val selectedUnet get() = params.selectedUnet
    override val selectedVae get() = params.selectedVae
    override val selectedLatentUpscaleModel get() = params.selectedLatentUpscaleModel
    override val selectedAudioVae get() = params.selectedAudioVae
    override val selectedClip1 get() = params.selectedClip1
    override val selectedClip2 get() = params.selectedClip2
    override val selectedClip3 get() = params.selectedClip3
    override val selectedClip4 get() = params.selectedClip4
    override val upscaleMethod get() = params.upscaleMethod
    override val loraChain get() = params.loraChain
    override val selectedWorkflow get() = params.selectedWorkflow
    override val selectedWorkflowId get() = params.selectedWorkflowId
    override val capabilities get() = params.capabilities
    override val modelsLoaded get() = params.modelsLoaded
    override val workflowPlaceholders get() = params.workflowPlaceholders
    override val customValues get() = params.customValues
    override val customErrors get() = params.customErrors
    override val batchSize get() = params.batchSize
    override val seed get() = params.seed
    override val randomSeed get() = params.randomSeed
    override val width get() = params.width
    override val height get() = params.height
    override val megapixels get() = params.megapixels
    override val length get() = params.length
    override val fps get() = params.fps
    override val selectedCheckpoint get() = params.selectedCheckpoint
    override val positivePrompt get() = params.positivePrompt
    override val negativePrompt get() = params.negativePrompt
    override val sampler get() = params.sampler
    override val scheduler get() = params.scheduler
    override val steps get() = params.steps
    override val cfg get() = params.cfg
    override val selectedLoraName get() = params.selectedLoraName
    /**
     * The high-noise and low-noise UNet and LoRA values are forwarded as separate pairs, so each
     * stage keeps its own selection inside params.
     */
    override val selectedHighnoiseUnet get() = params.selectedHighnoiseUnet
    override val selectedLownoiseUnet get() = params.selectedLownoiseUnet
    override val highnoiseLoraChain get() = params.highnoiseLoraChain
    override val lownoiseLoraChain get() = params.lownoiseLoraChain
    override val stopAtClipLayer get() = params.stopAtClipLayer
    override val denoise get() = params.denoise
    override val scaleBy get() = params.scaleBy
    override val selectedHighnoiseLora get() = params.selectedHighnoiseLora
    override val selectedLownoiseLora get() = params.selectedLownoiseLora
    
    /**
     * The validation errors live in params next to the values they describe. Replacing params in a
     * copy therefore replaces each value and its error together.
     */
    override val batchSizeError get() = params.batchSizeError
    override val seedError get() = params.seedError
    override val widthError get() = params.widthError
    override val heightError get() = params.heightError
    override val megapixelsError get() = params.megapixelsError
    override val lengthError get() = params.lengthError
    override val fpsError get() = params.fpsError
    override val stepsError get() = params.stepsError
    override val cfgError get() = params.cfgError
    override val stopAtClipLayerError get() = params.stopAtClipLayerError
    override val denoiseError get() = params.denoiseError
    override val scaleByError get() = params.scaleByError
    
    /**
     * The loading flag comes from params and not from video, so it belongs to the model and
     * parameter side of the state.
     */
    override val isLoadingModels get() = params.isLoadingModels

    /**
     * From this line on, the values come from video and fulfil VideoResultState. Replacing params
     * in a copy leaves them untouched.
     */
    override val generationOutputs get() = video.generationOutputs
    override val previewBitmap get() = video.previewBitmap
    /**
     * The index and the current URI are read from the same video instance on every access, so they
     * always reflect one VideoResult.
     */
    override val currentResultIndex get() = video.currentResultIndex
    override val currentVideoUri get() = video.currentVideoUri
    override val isFetching get() = video.isFetching
}
