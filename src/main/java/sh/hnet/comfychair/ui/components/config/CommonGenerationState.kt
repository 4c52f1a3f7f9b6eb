/*
 * Declares a read-only contract for generation settings: the chosen workflow and models, their
 * full option lists, prompt and sampling values, settings for each dual-sampler phase, loading
 * flags and validation errors. Numeric inputs are kept as text, and most of them have a matching
 * nullable error property in the last block. Every member is a val, so the interface offers no way
 * to change a value; any updates come from whatever implements it.
 */
package sh.hnet.comfychair.ui.components.config

import sh.hnet.comfychair.model.LoraSelection
import sh.hnet.comfychair.model.WorkflowCapabilities

/**
 * Interface defining common generation state properties.
 */
interface CommonGenerationState {
    // Selected values
    val selectedWorkflow: String?
    val selectedWorkflowId: String?
    val selectedCheckpoint: String
    val sampler: String
    val scheduler: String

    // Available lists
    val availableCheckpoints: List<String>
    /**
     * The full option lists are non-null, while the filtered lists declared further down are
     * nullable.
     */
    val availableSamplers: List<String>
    val availableSchedulers: List<String>

    // Common string values
    val positivePrompt: String
    val negativePrompt: String
    /**
     * Steps, cfg, seed, width, height, batchSize, denoise, length and fps are held as raw text,
     * and each has its own nullable error property in the validation block.
     */
    val steps: String
    val cfg: String
    val seed: String
    val width: String
    val height: String
    val batchSize: String
    val denoise: String
    val length: String
    val fps: String
    val selectedVae: String
    val availableVaes: List<String>

    // LoRA selection
    val selectedLoraName: String?
    val availableLoras: List<String>

    // Multi-LoRA chain
    val loraChain: List<LoraSelection>

    // UNet and CLIP
    val selectedUnet: String
    val availableUnets: List<String>
    val selectedClip: String
    val availableClips: List<String>

    // Upscaling fields
    val megapixels: String
    val stopAtClipLayer: String
    val scaleBy: String
    val upscaleMethod: String
    val availableUpscaleMethods: List<String>
    val randomSeed: Boolean

    // Dual text encoder
    val selectedTextEncoder: String
    val availableTextEncoders: List<String>

    // Latent upscale
    val selectedLatentUpscaleModel: String
    val availableLatentUpscaleModels: List<String>

    // Audio VAE
    val selectedAudioVae: String

    // Dual sampler: high-noise phase
    val selectedHighnoiseUnet: String
    /**
     * Unlike the nullable selectedLoraName, each phase's single LoRA pick is a non-null String,
     * and each phase also has its own separate chain.
     */
    val selectedHighnoiseLora: String
    val highnoiseLoraChain: List<LoraSelection>

    // Dual sampler: low-noise phase
    val selectedLownoiseUnet: String
    val selectedLownoiseLora: String
    val lownoiseLoraChain: List<LoraSelection>

    // Capabilities
    val capabilities: WorkflowCapabilities

    // Filtered lists
    val filteredCheckpoints: List<String>?
    val filteredUnets: List<String>?
    val filteredClips: List<String>?
    val filteredVaes: List<String>?
    val filteredLoras: List<String>?
    val filteredTextEncoders: List<String>?
    val filteredLatentUpscaleModels: List<String>?
    val filteredAudioVaes: List<String>?
    val filteredUpscaleMethods: List<String>?

    // Direct CLIP fields
    val selectedClip1: String
    /**
     * These are four separate CLIP slots, each with its own nullable filtered list, alongside the
     * single selectedClip and filteredClips declared above.
     */
    val selectedClip2: String
    val selectedClip3: String
    val selectedClip4: String
    val filteredClips1: List<String>?
    val filteredClips2: List<String>?
    val filteredClips3: List<String>?
    val filteredClips4: List<String>?

    // Loading state
    val isLoadingModels: Boolean
    /**
     * Loading in progress and loading finished are two separate flags.
     */
    val modelsLoaded: Boolean

    // Generic inputs
    val workflowPlaceholders: Set<String>
    /**
     * Generic input values are String-keyed strings, and their errors are kept apart in
     * customErrors.
     */
    val customValues: Map<String, String>

    // Validation errors
    val widthError: String?
    val heightError: String?
    val batchSizeError: String?
    val lengthError: String?
    val fpsError: String?
    val stepsError: String?
    val cfgError: String?
    val seedError: String?
    val denoiseError: String?
    val megapixelsError: String?
    val stopAtClipLayerError: String?
    val scaleByError: String?
    val customErrors: Map<String, String>
}
