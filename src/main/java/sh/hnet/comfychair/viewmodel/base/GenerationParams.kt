package sh.hnet.comfychair.viewmodel.base

import sh.hnet.comfychair.connection.ModelCache
import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.model.LoraSelection
import sh.hnet.comfychair.model.WorkflowCapabilities
import sh.hnet.comfychair.model.WorkflowDefaults
import sh.hnet.comfychair.model.WorkflowValues
import sh.hnet.comfychair.ui.components.config.CommonGenerationState
import sh.hnet.comfychair.util.LoraChainManager
import sh.hnet.comfychair.util.ValidationUtils

/**
 * Immutable snapshot of the generation form: workflow identity, prompts,
 * model selections, sampler parameters, custom fields, LoRA chains and
 * validation errors.
 *
 * The model dropdowns hold one [String] selection per [ModelSlot].
 */
data class GenerationParams(
    // Workflow identity.
    override val selectedWorkflow: String = "",
    override val selectedWorkflowId: String = "",
    override val workflowPlaceholders: Set<String> = emptySet(),
    // Capability flags derived from the workflow placeholders.
    override val capabilities: WorkflowCapabilities = WorkflowCapabilities(),
    override val positivePrompt: String = "",
    override val negativePrompt: String = "",

    // Selected model per dropdown slot. A slot absent from the map reads as
    // the empty selection ([selection]). Filtered option lists are likewise
    // keyed by slot.
    val selections: Map<ModelSlot, String> = emptyMap(),
    // Saved selections that could not be applied yet (catalog not loaded or
    // value not in it). Resolved by [withModelCache]; an explicit
    // [withSelection] drops the pending value for its slot.
    val deferredSelections: Map<ModelSlot, String> = emptyMap(),
    val filteredOptions: Map<ModelSlot, List<String>> = emptyMap(),
    override val filteredUpscaleMethods: List<String>? = null,

    val models: ModelCache = ModelCache(),

    // Sampler-level parameters as edited text.
    override val width: String = "1024",
    override val height: String = "1024",
    override val megapixels: String = "1.0",
    override val length: String = "33",
    override val fps: String = "16",
    override val steps: String = "20",
    override val cfg: String = "7.0",
    override val sampler: String = "euler",
    override val scheduler: String = "normal",
    override val randomSeed: Boolean = true,
    override val seed: String = "0",
    override val denoise: String = "1.0",
    override val batchSize: String = "1",
    override val upscaleMethod: String = "nearest-exact",
    override val scaleBy: String = "1.5",
    override val stopAtClipLayer: String = "-1",

    // Custom workflow fields, keyed by the field's definition id.
    override val customValues: Map<String, String> = emptyMap(),
    override val customErrors: Map<String, String> = emptyMap(),

    // LoRA chains.
    override val loraChain: List<LoraSelection> = emptyList(),
    override val highnoiseLoraChain: List<LoraSelection> = emptyList(),
    override val lownoiseLoraChain: List<LoraSelection> = emptyList(),

    override val widthError: String? = null,
    override val heightError: String? = null,
    override val megapixelsError: String? = null,
    override val lengthError: String? = null,
    override val fpsError: String? = null,
    override val stepsError: String? = null,
    override val cfgError: String? = null,
    override val seedError: String? = null,
    override val denoiseError: String? = null,
    override val batchSizeError: String? = null,
    override val scaleByError: String? = null,
    override val stopAtClipLayerError: String? = null,
) : CommonGenerationState {

    /** Dropdown selection for [slot], empty when unselected. */
    fun selection(slot: ModelSlot): String = selections[slot].orEmpty()

    /**
     * Named accessors over [selections] for the model-dropdown slots, based
     * on [selection].
     */
    override val selectedCheckpoint: String get() = selection(ModelSlot.CHECKPOINT)

    /** @see CommonGenerationState.selectedUnet */
    override val selectedUnet: String get() = selection(ModelSlot.UNET)

    /** @see CommonGenerationState.selectedVae */
    override val selectedVae: String get() = selection(ModelSlot.VAE)

    /** @see CommonGenerationState.selectedClip */
    override val selectedClip: String get() = selection(ModelSlot.CLIP)

    /** @see CommonGenerationState.selectedClip1 */
    override val selectedClip1: String get() = selection(ModelSlot.CLIP1)

    /** @see CommonGenerationState.selectedClip2 */
    override val selectedClip2: String get() = selection(ModelSlot.CLIP2)

    /** @see CommonGenerationState.selectedClip3 */
    override val selectedClip3: String get() = selection(ModelSlot.CLIP3)

    /** @see CommonGenerationState.selectedClip4 */
    override val selectedClip4: String get() = selection(ModelSlot.CLIP4)

    /** @see CommonGenerationState.selectedTextEncoder */
    override val selectedTextEncoder: String get() = selection(ModelSlot.TEXT_ENCODER)

    /** @see CommonGenerationState.selectedLatentUpscaleModel */
    override val selectedLatentUpscaleModel: String get() = selection(ModelSlot.LATENT_UPSCALE_MODEL)

    /** @see CommonGenerationState.selectedAudioVae */
    override val selectedAudioVae: String get() = selection(ModelSlot.AUDIO_VAE)

    /** @see CommonGenerationState.selectedLoraName */
    override val selectedLoraName: String get() = selection(ModelSlot.LORA)

    /** @see CommonGenerationState.selectedHighnoiseUnet */
    override val selectedHighnoiseUnet: String get() = selection(ModelSlot.HIGHNOISE_UNET)

    /** @see CommonGenerationState.selectedLownoiseUnet */
    override val selectedLownoiseUnet: String get() = selection(ModelSlot.LOWNOISE_UNET)

    /** @see CommonGenerationState.selectedHighnoiseLora */
    override val selectedHighnoiseLora: String get() = selection(ModelSlot.HIGHNOISE_LORA)

    /** @see CommonGenerationState.selectedLownoiseLora */
    override val selectedLownoiseLora: String get() = selection(ModelSlot.LOWNOISE_LORA)

    /** Read the loaded catalog. */
    override val availableCheckpoints: List<String> get() = models.checkpoints

    /** @see CommonGenerationState.availableUnets */
    override val availableUnets: List<String> get() = models.unets

    /** @see CommonGenerationState.availableVaes */
    override val availableVaes: List<String> get() = models.vaes

    /** @see CommonGenerationState.availableClips */
    override val availableClips: List<String> get() = models.clips

    /** @see CommonGenerationState.availableLoras */
    override val availableLoras: List<String> get() = models.loras

    /** @see CommonGenerationState.availableTextEncoders */
    override val availableTextEncoders: List<String> get() = models.textEncoders

    /** @see CommonGenerationState.availableLatentUpscaleModels */
    override val availableLatentUpscaleModels: List<String> get() = models.latentUpscaleModels

    /** @see CommonGenerationState.availableUpscaleMethods */
    override val availableUpscaleMethods: List<String> get() = models.upscaleMethods

    /** @see CommonGenerationState.availableSamplers */
    override val availableSamplers: List<String> get() = models.samplers

    /** @see CommonGenerationState.availableSchedulers */
    override val availableSchedulers: List<String> get() = models.schedulers

    /** @see CommonGenerationState.isLoadingModels */
    override val isLoadingModels: Boolean get() = models.isLoading

    /** @see CommonGenerationState.modelsLoaded */
    override val modelsLoaded: Boolean get() = models.isLoaded

    /** Filtered variants read the per-slot filtered-options map. */
    override val filteredCheckpoints: List<String>? get() = filteredOptions[ModelSlot.CHECKPOINT]

    /** @see CommonGenerationState.filteredUnets */
    override val filteredUnets: List<String>? get() = filteredOptions[ModelSlot.UNET]

    /** @see CommonGenerationState.filteredVaes */
    override val filteredVaes: List<String>? get() = filteredOptions[ModelSlot.VAE]

    /** @see CommonGenerationState.filteredClips */
    override val filteredClips: List<String>? get() = filteredOptions[ModelSlot.CLIP]

    /** @see CommonGenerationState.filteredClips1 */
    override val filteredClips1: List<String>? get() = filteredOptions[ModelSlot.CLIP1]

    /** @see CommonGenerationState.filteredClips2 */
    override val filteredClips2: List<String>? get() = filteredOptions[ModelSlot.CLIP2]

    /** @see CommonGenerationState.filteredClips3 */
    override val filteredClips3: List<String>? get() = filteredOptions[ModelSlot.CLIP3]

    /** @see CommonGenerationState.filteredClips4 */
    override val filteredClips4: List<String>? get() = filteredOptions[ModelSlot.CLIP4]

    /** @see CommonGenerationState.filteredTextEncoders */
    override val filteredTextEncoders: List<String>? get() = filteredOptions[ModelSlot.TEXT_ENCODER]

    /** @see CommonGenerationState.filteredLatentUpscaleModels */
    override val filteredLatentUpscaleModels: List<String>? get() = filteredOptions[ModelSlot.LATENT_UPSCALE_MODEL]

    /** @see CommonGenerationState.filteredAudioVaes */
    override val filteredAudioVaes: List<String>? get() = filteredOptions[ModelSlot.AUDIO_VAE]

    /** @see CommonGenerationState.filteredLoras */
    override val filteredLoras: List<String>? get() = filteredOptions[ModelSlot.LORA]

    /** True when any parameter or custom field has a validation error. */
    val hasErrors: Boolean
        get() = widthError != null || heightError != null || megapixelsError != null ||
            lengthError != null || fpsError != null || stepsError != null || cfgError != null ||
            seedError != null || denoiseError != null || batchSizeError != null ||
            scaleByError != null || stopAtClipLayerError != null || customErrors.isNotEmpty()

    /**
     * Return a copy with the [slot] dropdown set to [value]. Setting an
     * explicit selection supersedes any pending snapshot-load for the slot.
     */
    fun withSelection(slot: ModelSlot, value: String): GenerationParams =
        copy(selections = selections + (slot to value), deferredSelections = deferredSelections - slot)

    /** The LoRA chain for [kind]. */
    fun loraChain(kind: LoraChainKind): List<LoraSelection> =
        when (kind) {
            // Each kind reads its own chain property. withLoraChain writes to the same property
            // for that kind.
            LoraChainKind.MAIN -> loraChain
            LoraChainKind.HIGHNOISE -> highnoiseLoraChain
            LoraChainKind.LOWNOISE -> lownoiseLoraChain
        }

    /** A copy with [chain] stored under [kind]. */
    fun withLoraChain(kind: LoraChainKind, chain: List<LoraSelection>): GenerationParams =
        when (kind) {
            // Only the chain for this kind is replaced. The other two chains and all other fields
            // are kept.
            LoraChainKind.MAIN -> copy(loraChain = chain)
            LoraChainKind.HIGHNOISE -> copy(highnoiseLoraChain = chain)
            LoraChainKind.LOWNOISE -> copy(lownoiseLoraChain = chain)
        }

    /**
     * Return a copy with [cache] installed. While the catalog is not loaded
     * only the cache is swapped; once loaded, pending selections are resolved
     * and LoRAs missing from the catalog are dropped from every chain.
     */
    fun withModelCache(cache: ModelCache): GenerationParams {
        // While the catalog is not loaded, selections, pending values and LoRA chains are kept
        // untouched, so nothing is checked against lists that are not there yet. A later call with
        // a loaded cache does the resolving.
        if (!cache.isLoaded) return copy(models = cache)
        // Resolve pending (deferred) selections now the list is here: apply
        // the saved value if it still exists, else validate the current one
        // against the freshly loaded list.
        val selections = ModelSlot.entries.associateWith { slot ->
            val deferredSelection = deferredSelections[slot]
            // A pending saved value wins only if the new catalog lists it for this slot. Otherwise
            // the current selection is checked instead, the same as for a slot with nothing
            // pending.
            if (deferredSelection != null) {
                deferredSelection
                    .takeIf { it in slot.available(cache) }
                    ?: ValidationUtils.validateModelSelection(selection(slot), slot.available(cache))
            } else {
                ValidationUtils.validateModelSelection(selection(slot), slot.available(cache))
            }
        }
        // Every ModelSlot gets a key in the new selections map. All pending values are cleared,
        // including ones the catalog did not list, so they are tried once and not carried into
        // later cache updates. All three LoRA chains are checked against the same cache.loras
        // list.
        return copy(
            selections = selections,
            deferredSelections = emptyMap(),
            models = cache,
            loraChain = LoraChainManager.filterUnavailable(loraChain, cache.loras),
            highnoiseLoraChain = LoraChainManager.filterUnavailable(highnoiseLoraChain, cache.loras),
            lownoiseLoraChain = LoraChainManager.filterUnavailable(lownoiseLoraChain, cache.loras),
        )
    }

    /**
     * Refresh every workflow concern from loaded workflow metadata and the
     * optional [saved] values. Each field takes the saved value, else the
     * workflow [defaults], else the [fallback] value; custom errors and field
     * errors are cleared.
     */
    fun withWorkflow(
        workflowId: String,
        workflowName: String,
        placeholders: Set<String>,
        saved: WorkflowValues?,
        defaults: WorkflowDefaults?,
        options: (String) -> List<String>?,
        fallback: GenerationParams,
        customFields: List<CustomField> = emptyList(),
    ): GenerationParams {
        // Options are checked against the cache already installed, which may still be loading.
        // Saved values that cannot be confirmed yet go into deferredSelections.
        // Only slots with a non-null saved value appear here. With no saved values the map is
        // empty, and every slot falls back to checking its current selection.
        val snapshotSelections = saved?.let { storedValues ->
            ModelSlot.entries.mapNotNull { slot ->
                slot.saved(storedValues)?.let { slot to it }
            }.toMap()
        }.orEmpty()
        // The map covers every ModelSlot, so slots the new workflow does not use also get an
        // entry.
        val nextSelections = ModelSlot.entries.associateWith { slot ->
            val savedSelection = snapshotSelections[slot]
            // A saved value is used only if the current catalog lists it for the slot.
            val validSaved = savedSelection
                ?.takeIf { it in slot.available(models) }
            // When no usable saved value exists, the selection from the previous state is checked
            // against this workflow's slot options. A model choice can therefore carry over from
            // one workflow to the next.
            validSaved ?: ValidationUtils.validateModelSelection(selection(slot), slot.available(models))
        }
        // Saved values that are not applied yet are kept for withModelCache to retry. If the
        // catalog is not loaded, every saved value is kept. If it is loaded, only values it does
        // not list are kept. For a slot that already has a selection, stored() saves that
        // selection rather than the pending value.
        val deferred = snapshotSelections.filter { (slot, value) ->
            !models.isLoaded || value !in slot.available(models)
        }
        // The UNET slot falls back to the high-noise UNET options.
        val nextOptions = ModelSlot.entries.mapNotNull { slot ->
            (options(slot.placeholder)
                ?: if (slot == ModelSlot.UNET) options(ModelSlot.HIGHNOISE_UNET.placeholder) else null)
                ?.let { slot to it }
        }.toMap()
        // This is null when the workflow offers no upscale_method options, and it replaces any
        // list from the previous workflow.
        val nextUpscaleMethods = options("upscale_method")

        // Each requested* helper turns a number into the field's text and keeps null as null, so
        // the ?: chain below falls through to the fallback. For example, width 1024 gives "1024"
        // and cfg 7.0f gives "7.0".
        fun requestedInt(value: Int?): String? = value?.toString()
        // Float.toString always writes a decimal point, so 1.5f becomes "1.5" and 1f becomes
        // "1.0".
        fun requestedFloat(value: Float?): String? = value?.toString()
        // Seeds are Long, so values above Int range are kept exactly. For example, 4294967296
        // gives "4294967296".
        fun requestedLong(value: Long?): String? = value?.toString()

        // positivePrompt is not part of the copy, so it carries over from the current state.
        // randomSeed takes the saved value or the fallback, never a workflow default. LoRA chains
        // come only from saved JSON, else empty, and are not checked against the catalog here.
        // customValues is rebuilt from customFields alone, so values for ids not in that list are
        // dropped. All errors are reset because every checked field has been replaced.
        return copy(
            selectedWorkflow = workflowName,
            selectedWorkflowId = workflowId,
            workflowPlaceholders = placeholders,
            capabilities = WorkflowCapabilities.fromPlaceholders(placeholders),
            negativePrompt =
                saved?.negativePrompt
                    ?: defaults?.negativePrompt
                    ?: fallback.negativePrompt,
            selections = nextSelections,
            deferredSelections = deferred,
            filteredOptions = nextOptions,
            filteredUpscaleMethods = nextUpscaleMethods,
            width =
                requestedInt(saved?.width ?: defaults?.width)
                    ?: fallback.width,
            height =
                requestedInt(saved?.height ?: defaults?.height)
                    ?: fallback.height,
            megapixels =
                requestedFloat(saved?.megapixels ?: defaults?.megapixels)
                    ?: fallback.megapixels,
            length =
                requestedInt(saved?.length ?: defaults?.length)
                    ?: fallback.length,
            fps =
                requestedInt(saved?.frameRate ?: defaults?.frameRate)
                    ?: fallback.fps,
            steps =
                requestedInt(saved?.steps ?: defaults?.steps)
                    ?: fallback.steps,
            cfg =
                requestedFloat(saved?.cfg ?: defaults?.cfg)
                    ?: fallback.cfg,
            sampler = saved?.samplerName ?: defaults?.samplerName ?: fallback.sampler,
            scheduler = saved?.scheduler ?: defaults?.scheduler ?: fallback.scheduler,
            randomSeed = saved?.randomSeed ?: fallback.randomSeed,
            seed =
                requestedLong(saved?.seed ?: defaults?.seed)
                    ?: fallback.seed,
            denoise =
                requestedFloat(saved?.denoise ?: defaults?.denoise)
                    ?: fallback.denoise,
            batchSize =
                requestedInt(saved?.batchSize ?: defaults?.batchSize)
                    ?: fallback.batchSize,
            upscaleMethod = saved?.upscaleMethod ?: defaults?.upscaleMethod ?: fallback.upscaleMethod,
            scaleBy =
                requestedFloat(saved?.scaleBy ?: defaults?.scaleBy)
                    ?: fallback.scaleBy,
            stopAtClipLayer =
                requestedInt(saved?.stopAtClipLayer ?: defaults?.stopAtClipLayer)
                    ?: fallback.stopAtClipLayer,
            loraChain =
                saved?.loraChain?.let { json ->
                    LoraSelection.fromJsonString(json)
                }.orEmpty(),
            highnoiseLoraChain =
                saved?.highnoiseLoraChain?.let { json ->
                    LoraSelection.fromJsonString(json)
                }.orEmpty(),
            lownoiseLoraChain =
                saved?.lownoiseLoraChain?.let { json ->
                    LoraSelection.fromJsonString(json)
                }.orEmpty(),
            customValues =
                customFields.associate { field ->
                    field.id to (saved?.customValues?.get(field.id) ?: field.default)
                },
            customErrors = emptyMap(),
            widthError = null,
            heightError = null,
            megapixelsError = null,
            lengthError = null,
            fpsError = null,
            stepsError = null,
            cfgError = null,
            seedError = null,
            denoiseError = null,
            batchSizeError = null,
            scaleByError = null,
            stopAtClipLayerError = null,
        )
    }

    /** The slot selection, or the pending [deferredSelections] value if empty, or null. */
    private fun stored(slot: ModelSlot): String? =
        selection(slot).ifEmpty { deferredSelections[slot].orEmpty() }.ifEmpty { null }

    /** Map this model to the persisted [WorkflowValues] shape. */
    fun toWorkflowValues(existing: WorkflowValues?): WorkflowValues =
        WorkflowValues(
            width = width.toIntOrNull(),
            height = height.toIntOrNull(),
            steps = steps.toIntOrNull(),
            cfg = cfg.toFloatOrNull(),
            samplerName = sampler,
            scheduler = scheduler,
            negativePrompt = negativePrompt.ifEmpty { null },
            megapixels = megapixels.toFloatOrNull(),
            length = length.toIntOrNull(),
            frameRate = fps.toIntOrNull(),
            checkpoint = stored(ModelSlot.CHECKPOINT),
            unet = stored(ModelSlot.UNET),
            lora = stored(ModelSlot.LORA),
            vae = stored(ModelSlot.VAE),
            clip = stored(ModelSlot.CLIP),
            clip1 = stored(ModelSlot.CLIP1),
            clip2 = stored(ModelSlot.CLIP2),
            clip3 = stored(ModelSlot.CLIP3),
            clip4 = stored(ModelSlot.CLIP4),
            textEncoder = stored(ModelSlot.TEXT_ENCODER),
            latentUpscaleModel = stored(ModelSlot.LATENT_UPSCALE_MODEL),
            audioVae = stored(ModelSlot.AUDIO_VAE),
            highnoiseUnet = stored(ModelSlot.HIGHNOISE_UNET),
            lownoiseUnet = stored(ModelSlot.LOWNOISE_UNET),
            highnoiseLora = stored(ModelSlot.HIGHNOISE_LORA),
            lownoiseLora = stored(ModelSlot.LOWNOISE_LORA),
            loraChain = loraChain.takeIf { it.isNotEmpty() }?.let { LoraSelection.toJsonString(it) },
            highnoiseLoraChain = highnoiseLoraChain.takeIf { it.isNotEmpty() }?.let { LoraSelection.toJsonString(it) },
            lownoiseLoraChain = lownoiseLoraChain.takeIf { it.isNotEmpty() }?.let { LoraSelection.toJsonString(it) },
            nodeAttributeEdits = existing?.nodeAttributeEdits,
            seed = seed.toLongOrNull(),
            randomSeed = randomSeed,
            denoise = denoise.toFloatOrNull(),
            batchSize = batchSize.toIntOrNull(),
            upscaleMethod = upscaleMethod.ifEmpty { null },
            scaleBy = scaleBy.toFloatOrNull(),
            stopAtClipLayer = stopAtClipLayer.toIntOrNull(),
            customValues = customValues.takeIf { it.isNotEmpty() },
        )
}
