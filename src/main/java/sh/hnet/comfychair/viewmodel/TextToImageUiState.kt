/*
 * Holds the text-to-image screen's state as an immutable data class. All generation settings live
 * in one nested params value. The outer class keeps only the workflow list, a preview bitmap, the
 * result outputs with an index into them, the current image's filename, subfolder and type, and a
 * fetching flag. It meets CommonGenerationState by forwarding every member it overrides to the
 * property of params with the same name, so no setting is stored twice. Updates go through copy():
 * swapping in new params makes all forwarded properties report the new values together.
 */
package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap
import sh.hnet.comfychair.model.LoraSelection
import sh.hnet.comfychair.model.WorkflowCapabilities
import sh.hnet.comfychair.ui.components.config.CommonGenerationState
import sh.hnet.comfychair.util.GenerationOutput
import sh.hnet.comfychair.viewmodel.base.GenerationParams

/**
 * UI state for the text-to-image screen
 *
 * Contains only screen-specific state. All generation config is in the nested params.
 */
data class TextToImageUiState(
    val params: GenerationParams = GenerationParams(),
    val availableWorkflows: List<WorkflowItem> = emptyList(),

    // Text-to-image specific state
    val previewBitmap: Bitmap? = null,

    // Generation result state
    val generationOutputs: List<GenerationOutput> = emptyList(),
    val currentResultIndex: Int = 0,

    val currentImageFilename: String? = null,
    val currentImageSubfolder: String? = null,
    val currentImageType: String? = null,
    val isFetching: Boolean = false
) : CommonGenerationState {
    // Delegate all CommonGenerationState properties to nested params
    override val selectedWorkflow: String get() = params.selectedWorkflow
    /**
     * These overrides are body properties with no backing field. Kotlin's generated equals,
     * hashCode, toString and copy therefore see them only through params. Each getter reads params
     * on every access, so a value read from an old state object stays tied to that object's
     * params.
     */
    override val selectedWorkflowId: String get() = params.selectedWorkflowId
    override val capabilities: WorkflowCapabilities get() = params.capabilities
    override val modelsLoaded: Boolean get() = params.modelsLoaded
    /**
     * Prompts and numeric inputs such as width, steps, cfg and seed are Strings and pass through
     * unparsed. Whatever text is held, including an empty string, reaches the caller as it is.
     */
    override val positivePrompt: String get() = params.positivePrompt
    override val negativePrompt: String get() = params.negativePrompt
    override val width: String get() = params.width
    override val height: String get() = params.height
    override val steps: String get() = params.steps
    override val cfg: String get() = params.cfg
    override val sampler: String get() = params.sampler
    override val scheduler: String get() = params.scheduler
    override val seed: String get() = params.seed
    override val randomSeed: Boolean get() = params.randomSeed
    /**
     * Each error field is nullable and is forwarded without any conversion, so a null in params
     * stays null here.
     */
    override val widthError: String? get() = params.widthError
    override val heightError: String? get() = params.heightError
    override val stepsError: String? get() = params.stepsError
    override val cfgError: String? get() = params.cfgError
    override val seedError: String? get() = params.seedError
    /**
     * Available lists and their selected values are forwarded separately. Nothing here checks that
     * a selected name appears in its available list.
     */
    override val availableCheckpoints: List<String> get() = params.availableCheckpoints
    override val selectedCheckpoint: String get() = params.selectedCheckpoint
    override val availableVaes: List<String> get() = params.availableVaes
    override val selectedVae: String get() = params.selectedVae
    override val availableClips: List<String> get() = params.availableClips
    override val selectedClip: String get() = params.selectedClip
    override val availableUnets: List<String> get() = params.availableUnets
    override val selectedUnet: String get() = params.selectedUnet
    override val availableSamplers: List<String> get() = params.availableSamplers
    override val availableSchedulers: List<String> get() = params.availableSchedulers
    /**
     * The general, high-noise and low-noise LoRA chains are three independent lists. Each getter
     * returns the list that params holds and makes no copy of its own.
     */
    override val loraChain: List<LoraSelection> get() = params.loraChain
    override val highnoiseLoraChain: List<LoraSelection> get() = params.highnoiseLoraChain
    override val lownoiseLoraChain: List<LoraSelection> get() = params.lownoiseLoraChain
    override val availableTextEncoders: List<String> get() = params.availableTextEncoders
    override val selectedTextEncoder: String get() = params.selectedTextEncoder
    override val availableLoras: List<String> get() = params.availableLoras
    override val selectedLoraName: String get() = params.selectedLoraName
    override val selectedHighnoiseLora: String get() = params.selectedHighnoiseLora
    override val selectedLownoiseLora: String get() = params.selectedLownoiseLora
    override val selectedHighnoiseUnet: String get() = params.selectedHighnoiseUnet
    override val selectedLownoiseUnet: String get() = params.selectedLownoiseUnet
    override val selectedClip1: String get() = params.selectedClip1
    /**
     * The filtered lists are nullable. Because the getter does no conversion, a null and an empty
     * list from params stay distinct for callers.
     */
    override val filteredClips1: List<String>? get() = params.filteredClips1
    override val selectedClip2: String get() = params.selectedClip2
    override val filteredClips2: List<String>? get() = params.filteredClips2
    override val selectedClip3: String get() = params.selectedClip3
    override val filteredClips3: List<String>? get() = params.filteredClips3
    override val selectedClip4: String get() = params.selectedClip4
    override val filteredClips4: List<String>? get() = params.filteredClips4
    override val filteredCheckpoints: List<String>? get() = params.filteredCheckpoints
    override val filteredUnets: List<String>? get() = params.filteredUnets
    override val filteredVaes: List<String>? get() = params.filteredVaes
    override val filteredClips: List<String>? get() = params.filteredClips
    override val filteredTextEncoders: List<String>? get() = params.filteredTextEncoders
    override val filteredLoras: List<String>? get() = params.filteredLoras
    /**
     * Batch size, length, fps and megapixels are also Strings. Their validation messages are
     * forwarded separately below as nullable error fields.
     */
    override val batchSize: String get() = params.batchSize
    override val length: String get() = params.length
    override val fps: String get() = params.fps
    override val megapixels: String get() = params.megapixels
    override val batchSizeError: String? get() = params.batchSizeError
    override val lengthError: String? get() = params.lengthError
    override val fpsError: String? get() = params.fpsError
    override val megapixelsError: String? get() = params.megapixelsError
    override val selectedAudioVae: String get() = params.selectedAudioVae
    override val filteredAudioVaes: List<String>? get() = params.filteredAudioVaes
    /**
     * Both maps are keyed by String. A Kotlin Map lookup for a key that is not present yields null
     * rather than throwing.
     */
    override val customErrors: Map<String, String> get() = params.customErrors
    override val customValues: Map<String, String> get() = params.customValues
    override val denoise: String get() = params.denoise
    override val denoiseError: String? get() = params.denoiseError
    /**
     * The placeholder set is returned as the same Set that params holds.
     */
    override val workflowPlaceholders: Set<String> get() = params.workflowPlaceholders
    override val stopAtClipLayer: String get() = params.stopAtClipLayer
    override val stopAtClipLayerError: String? get() = params.stopAtClipLayerError
    /**
     * The latent upscale model and upscale method each forward a selected value, a full list and a
     * nullable filtered list, following the same pattern as the model pickers above.
     */
    override val selectedLatentUpscaleModel: String get() = params.selectedLatentUpscaleModel
    override val availableLatentUpscaleModels: List<String> get() = params.availableLatentUpscaleModels
    override val filteredLatentUpscaleModels: List<String>? get() = params.filteredLatentUpscaleModels
    override val upscaleMethod: String get() = params.upscaleMethod
    override val availableUpscaleMethods: List<String> get() = params.availableUpscaleMethods
    override val filteredUpscaleMethods: List<String>? get() = params.filteredUpscaleMethods
    /**
     * scaleBy is a String like the other numeric inputs, and scaleByError carries its nullable
     * message.
     */
    override val scaleBy: String get() = params.scaleBy
    override val scaleByError: String? get() = params.scaleByError

    /**
     * The model-loading flag comes from params. isFetching, by contrast, is stored on this outer
     * class, so each of the two flags is changed through a different part of copy().
     */
    override val isLoadingModels: Boolean get() = params.isLoadingModels
}
