package sh.hnet.comfychair.viewmodel.base

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.LoraSelection
import sh.hnet.comfychair.storage.WorkflowValuesStorage
import sh.hnet.comfychair.util.LoraChainManager
import sh.hnet.comfychair.util.ValidationUtils
import sh.hnet.comfychair.viewmodel.GenerationScreenEvent
import sh.hnet.comfychair.viewmodel.GenerationViewModel

/**
 * Abstract base class for generation screen ViewModels (image and video).
 * Each subclass holds its own concrete UiState; all shared mutation and
 * event plumbing lives here in terms of the generic state type [UiState] and [GenerationParams].
 */
abstract class BaseGenerationViewModel<UiState> : ViewModel() {
        // Application context for string resources
    var applicationContext: Context? = null
        /**
         * Set in initialize from context.applicationContext, so an Activity passed there is not
         * retained. Null until then, and validators receive that null.
         */
        private set

    // ComfyUI client for API calls
    protected var comfyUIClient: ComfyUIClient? = null
        private set

    // Generation state (shared types between ViewModels)
    val _uiState: MutableStateFlow<UiState> by lazy { MutableStateFlow(getInitialState()) }
    /**
     * Both state flows are lazy so the abstract getInitialState() runs on first access, not from
     * the base constructor while subclass fields are still unset.
     */
    val uiState: StateFlow<UiState> by lazy { _uiState.asStateFlow() }

    // One-shot events (toasts, haptic, navigation)
    val _events = MutableSharedFlow<GenerationScreenEvent>()
    /**
     * With no replay and no buffer, an event emitted while nothing collects is dropped, and emit
     * suspends until every current collector has taken it.
     */
    val events: SharedFlow<GenerationScreenEvent> = _events.asSharedFlow()

    // Reference to the GenerationViewModel facade for delegating state management
    protected var generationViewModelRef: GenerationViewModel? = null

    // Workflow values storage for per-workflow, per-server value persistence
    protected var workflowValuesStorage: WorkflowValuesStorage? = null
        private set

    // Track which prompt has had its preview cleared for Replace Image mode
    protected var lastClearedForPromptId: String? = null

    /**
     * Set once at the end of initialize and never reset; later initialize calls are ignored.
     */
    var isInitialized = false
        private set

    // Template method - subclasses implement specifics
    protected abstract fun getInitialState(): UiState

    /** This ViewModel's common parameters as part of its own [UiState]. */
    protected abstract fun UiState.params(): GenerationParams

    /** Rebuilds this state's common parameters. */
    protected abstract fun UiState.withParams(params: GenerationParams): UiState

    /** Applies [transform] to this state's common parameters. */
    protected open fun UiState.mapAllParams(transform: (GenerationParams) -> GenerationParams): UiState =
        withParams(transform(params()))

    protected abstract fun onInitialize()
    protected abstract fun onReloadSavedState()
    abstract fun onWorkflowChange(workflowName: String)

    protected abstract fun saveConfiguration()
    abstract fun hasValidConfiguration(): Boolean

    /** Resets this screen's prompt to the current workflow's default. */
    abstract fun resetPromptToDefault()
    protected abstract fun onClearShownMedia()
    open fun onMediaStorageChanged() {}

    /** The stored media version last handed to [onStoredMediaAvailable]. */
    private var mediaVersionShown = 0L

    /**
     * Called on the IO dispatcher when a stored media version newer than the last one shown
     * arrives. Does nothing by default.
     */
    protected open fun onStoredMediaAvailable() {}

    // Seed of the last submission, for the Reuse button
    private val _lastSeed = MutableStateFlow<String?>(null)
    val lastSeed: StateFlow<String?> = _lastSeed.asStateFlow()

    // -- UI Event Handlers --

    /** Current params from this ViewModel's own state. Subclasses read/write params here. */
    protected val currentParams: GenerationParams get() = _uiState.value.params()

    /** Applies [transform] to this ViewModel's params; persists the configuration when [save]. */
    fun updateParams(save: Boolean = true, transform: (GenerationParams) -> GenerationParams) {
        // MutableStateFlow.update may rerun the lambda if another writer races it, so transform
        // must have no side effects. The save runs after the update so saveConfiguration sees the
        // new state.
        _uiState.update { it.withParams(transform(it.params())) }
        if (save) saveConfiguration()
    }

    /** Fallback params passed on when loading a workflow's values. */
    protected open val fallbackParams: GenerationParams get() = GenerationParams()

    /**
     * True when [params] has models loaded, a selected workflow, a positive prompt where the workflow
     * needs one, and no errors.
     */
    protected fun isReadyToGenerate(params: GenerationParams): Boolean {
        // A prompt of only whitespace counts as missing when the workflow has a positive prompt.
        return params.modelsLoaded &&
            params.selectedWorkflowId.isNotEmpty() &&
            (!params.capabilities.hasPositivePrompt || params.positivePrompt.isNotBlank()) &&
            !params.hasErrors
    }

    /**
     * Resets [params] for [workflowId]: applies the current model cache, then the workflow's
     * placeholders, persisted values, defaults, node-specific options and custom fields. The
     * shared core of `switchWorkflow`.
     */
    protected fun paramsForWorkflow(
        params: GenerationParams,
        workflowId: String,
        workflowName: String,
        fallback: GenerationParams = this.fallbackParams,
    ): GenerationParams {
        // Persisted values are keyed by server, so without storage or an active server the
        // params are left untouched.
        val storage = workflowValuesStorage ?: return params
        // Without an active server nothing changes, not even the model cache.
        val currentServerId = ConnectionManager.currentServerId ?: return params
        return params
            .copy(models = ConnectionManager.modelCache.value)
            .withWorkflow(
                workflowId = workflowId,
                workflowName = workflowName,
                placeholders = WorkflowManager.getWorkflowPlaceholders(workflowId),
                saved = storage.loadValues(currentServerId, workflowId),
                defaults = WorkflowManager.getWorkflowDefaultsById(workflowId),
                options = { key -> WorkflowManager.getNodeSpecificOptionsForField(workflowId, key) },
                fallback = fallback,
                customFields = WorkflowManager.getWorkflowById(workflowId)?.customFields ?: emptyList(),
            )
    }

    /**
     * Applies per-workflow saved values for [workflowId] into [_uiState] without persisting the
     * configuration.
     */
    protected fun loadWorkflowValues(workflowId: String, workflowName: String) {
        // Read once outside the update lambda, since that lambda may run more than once.
        val defaults = fallbackParams
        updateParams(save = false) { paramsForWorkflow(it, workflowId, workflowName, defaults) }
    }

    /**
     * Saves the user-controlled input values for the current workflow, merged into the values
     * already stored for it.
     */
    protected fun saveWorkflowValues(params: GenerationParams = currentParams) {
        val storage = workflowValuesStorage ?: return
        val currentServerId = ConnectionManager.currentServerId ?: return
        val workflowId = params.selectedWorkflowId.takeIf { it.isNotEmpty() } ?: return

        // Merged with what is already stored, so stored keys these params don't produce are kept.
        val storedValues = params.toWorkflowValues(storage.loadValues(currentServerId, workflowId))
        storage.saveValues(currentServerId, workflowId, storedValues)
    }

    /** Switches the active workflow: saves current values, loads the new workflow's values, saves the configuration. */
    protected fun switchWorkflow(workflowId: String, workflowName: String) {
        // Order matters: saving after loading would store the new workflow's values under its own
        // id and drop the edits made to the previous workflow.
        saveWorkflowValues()
        loadWorkflowValues(workflowId, workflowName)
        saveConfiguration()
    }

    open fun onPositivePromptChange(positivePrompt: String) {
        updateParams { it.copy(positivePrompt = positivePrompt) }
    }

    fun onNegativePromptChange(negativePrompt: String) {
        updateParams { it.copy(negativePrompt = negativePrompt) }
    }

    // One handler for every model/LoRA selection.
    fun onModelChange(slot: ModelSlot, value: String) {
        updateParams { it.withSelection(slot, value) }
    }

    // Convenience wrappers for call sites that name a specific slot.
    fun onCheckpointChange(checkpoint: String) = onModelChange(ModelSlot.CHECKPOINT, checkpoint)
    fun onUnetChange(unet: String) = onModelChange(ModelSlot.UNET, unet)
    fun onVaeChange(vae: String) = onModelChange(ModelSlot.VAE, vae)
    fun onClipChange(clip: String) = onModelChange(ModelSlot.CLIP, clip)
    fun onClip1Change(clip: String) = onModelChange(ModelSlot.CLIP1, clip)
    fun onClip2Change(clip: String) = onModelChange(ModelSlot.CLIP2, clip)
    fun onClip3Change(clip: String) = onModelChange(ModelSlot.CLIP3, clip)
    fun onClip4Change(clip: String) = onModelChange(ModelSlot.CLIP4, clip)
    fun onTextEncoderChange(textEncoder: String) = onModelChange(ModelSlot.TEXT_ENCODER, textEncoder)
    fun onLatentUpscaleModelChange(model: String) = onModelChange(ModelSlot.LATENT_UPSCALE_MODEL, model)
    fun onAudioVaeChange(vae: String) = onModelChange(ModelSlot.AUDIO_VAE, vae)
    fun onMandatoryLoraChange(loraName: String) = onModelChange(ModelSlot.LORA, loraName)
    fun onHighnoiseUnetChange(unet: String) = onModelChange(ModelSlot.HIGHNOISE_UNET, unet)
    fun onLownoiseUnetChange(unet: String) = onModelChange(ModelSlot.LOWNOISE_UNET, unet)
    fun onHighnoiseLoraChange(lora: String) = onModelChange(ModelSlot.HIGHNOISE_LORA, lora)
    fun onLownoiseLoraChange(lora: String) = onModelChange(ModelSlot.LOWNOISE_LORA, lora)

    // Handler for custom workflow fields
    fun onCustomFieldChange(fieldId: String, value: String, error: String?) {
        // The entered text is kept even when invalid, so the field shows it, but nothing is
        // persisted until it validates. A valid value removes the field's error entry.
        updateParams(save = error == null) { p ->
            p.copy(
                customValues = p.customValues + (fieldId to value),
                customErrors = if (error != null) {
                    p.customErrors + (fieldId to error)
                } else {
                    p.customErrors - fieldId
                },
            )
        }
    }

    // Each universal field: update its value and error, persisting only when valid.
    fun onWidthChange(width: String) {
        // Invalid text stays in state with its error, and the configuration is not saved, so the
        // last valid persisted value remains.
        val error = ValidationUtils.validateDimension(width, applicationContext)
        updateParams(save = error == null) { it.copy(width = width, widthError = error) }
    }

    fun onHeightChange(height: String) {
        val error = ValidationUtils.validateDimension(height, applicationContext)
        updateParams(save = error == null) { it.copy(height = height, heightError = error) }
    }

    fun onMegapixelsChange(megapixels: String) {
        val error = ValidationUtils.validateMegapixels(megapixels, applicationContext)
        updateParams(save = error == null) { it.copy(megapixels = megapixels, megapixelsError = error) }
    }

    /** Validates a length entry for this generation screen; subclasses may override. */
    protected open fun validateLength(length: String): String? =
        ValidationUtils.validateLength(length, applicationContext)

    fun onLengthChange(length: String) {
        val error = validateLength(length)
        updateParams(save = error == null) { it.copy(length = length, lengthError = error) }
    }

    fun onFpsChange(fps: String) {
        val error = ValidationUtils.validateFrameRate(fps, applicationContext)
        updateParams(save = error == null) { it.copy(fps = fps, fpsError = error) }
    }

    fun onStepsChange(steps: String) {
        val error = ValidationUtils.validateSteps(steps, applicationContext)
        updateParams(save = error == null) { it.copy(steps = steps, stepsError = error) }
    }

    fun onCfgChange(cfg: String) {
        val error = ValidationUtils.validateCfg(cfg, applicationContext)
        updateParams(save = error == null) { it.copy(cfg = cfg, cfgError = error) }
    }

    fun onSeedChange(seed: String) {
        val error = ValidationUtils.validateSeed(seed, applicationContext)
        updateParams(save = error == null) { it.copy(seed = seed, seedError = error) }
    }

    fun onDenoiseChange(denoise: String) {
        val error = ValidationUtils.validateDenoise(denoise, applicationContext)
        updateParams(save = error == null) { it.copy(denoise = denoise, denoiseError = error) }
    }

    fun onBatchSizeChange(batchSize: String) {
        val error = ValidationUtils.validateBatchSize(batchSize, applicationContext)
        updateParams(save = error == null) { it.copy(batchSize = batchSize, batchSizeError = error) }
    }

    fun onScaleByChange(scaleBy: String) {
        val error = ValidationUtils.validateScaleBy(scaleBy, applicationContext)
        updateParams(save = error == null) { it.copy(scaleBy = scaleBy, scaleByError = error) }
    }

    fun onStopAtClipLayerChange(layer: String) {
        val error = ValidationUtils.validateStopAtClipLayer(layer, applicationContext)
        updateParams(save = error == null) { it.copy(stopAtClipLayer = layer, stopAtClipLayerError = error) }
    }

    fun onSamplerChange(sampler: String) {
        updateParams { it.copy(sampler = sampler) }
    }

    fun onSchedulerChange(scheduler: String) {
        updateParams { it.copy(scheduler = scheduler) }
    }

    fun onUpscaleMethodChange(method: String) {
        updateParams { it.copy(upscaleMethod = method) }
    }

    fun onRandomSeedToggle() {
        updateParams { it.copy(randomSeed = !it.randomSeed) }
    }

    /**
     * Applies seed-submission handling to [params]: a set random-seed toggle is replaced with an
     * explicit uniform-random seed for this submission (0..999_999_999_999) with the toggle
     * cleared in the returned params, and the resulting seed is recorded for the Reuse button.
     */
    protected fun withSubmittedSeed(params: GenerationParams): GenerationParams {
        val stamped = if (params.randomSeed) {
            // The upper bound is exclusive, giving at most 12 digits, e.g. "483920117305".
            params.copy(randomSeed = false, seed = Random.nextLong(0, 1_000_000_000_000L).toString())
        } else {
            params
        }
        // Recorded for fixed seeds too, so Reuse always restores exactly what was submitted.
        _lastSeed.value = stamped.seed
        return stamped
    }

    fun onReuseLastSeed() {
        val last = _lastSeed.value ?: return
        // The toggle is cleared as well, otherwise withSubmittedSeed would replace the reused seed
        // at the next submission.
        updateParams { it.copy(randomSeed = false, seed = last, seedError = null) }
    }

    // The Randomize button writes a fresh seed into the field right away, unlike the random-seed
    // toggle, where the seed is only drawn at submission by withSubmittedSeed.
    fun onRandomizeSeed() {
        // Range is 0 until Long.MAX_VALUE, up to 19 digits (e.g. "9223372036854775806"), wider
        // than the range drawn by withSubmittedSeed.
        val randomSeed = Random.Default.nextLong(0, Long.MAX_VALUE).toString()
        updateParams { it.copy(seed = randomSeed, seedError = null) }
    }

    private fun updateLoraChain(chain: LoraChainKind, change: (GenerationParams) -> List<LoraSelection>) {
        // The new chain is computed from this snapshot rather than inside the update lambda, so
        // the no-change check can run before anything is written.
        val params = currentParams
        val updated = change(params)
        // Returning the very same list instance means no change, so no state emission and no
        // saveConfiguration call happen.
        if (updated === params.loraChain(chain)) return
        updateParams { it.withLoraChain(chain, updated) }
    }

    // Generic handlers for any lora chain — each call site picks which chain (LoraChainKind)
    // it targets.
    fun onAddLora(kind: LoraChainKind) {
        updateLoraChain(kind) { LoraChainManager.addLora(it.loraChain(kind), it.availableLoras) }
    }
    fun onRemoveLora(kind: LoraChainKind, index: Int) {
        updateLoraChain(kind) { LoraChainManager.removeLora(it.loraChain(kind), index) }
    }
    fun onLoraNameChange(kind: LoraChainKind, index: Int, name: String) {
        updateLoraChain(kind) { LoraChainManager.updateLoraName(it.loraChain(kind), index, name) }
    }
    fun onLoraStrengthChange(kind: LoraChainKind, index: Int, strength: Float) {
        updateLoraChain(kind) { LoraChainManager.updateLoraStrength(it.loraChain(kind), index, strength) }
    }

    // Wrappers for the main lora chain
    fun onAddLora() = onAddLora(LoraChainKind.MAIN)
    fun onRemoveLora(index: Int) = onRemoveLora(LoraChainKind.MAIN, index)
    fun onLoraNameChange(index: Int, name: String) = onLoraNameChange(LoraChainKind.MAIN, index, name)
    fun onLoraStrengthChange(index: Int, strength: Float) = onLoraStrengthChange(LoraChainKind.MAIN, index, strength)

    // Wrappers for the high noise lora chain
    fun onAddHighnoiseLora() = onAddLora(LoraChainKind.HIGHNOISE)
    fun onRemoveHighnoiseLora(index: Int) = onRemoveLora(LoraChainKind.HIGHNOISE, index)
    fun onHighnoiseLoraChainNameChange(index: Int, name: String) = onLoraNameChange(LoraChainKind.HIGHNOISE, index, name)
    fun onHighnoiseLoraChainStrengthChange(index: Int, strength: Float) = onLoraStrengthChange(LoraChainKind.HIGHNOISE, index, strength)

    // Wrappers for the low noise lora chain
    fun onAddLownoiseLora() = onAddLora(LoraChainKind.LOWNOISE)
    fun onRemoveLownoiseLora(index: Int) = onRemoveLora(LoraChainKind.LOWNOISE, index)
    fun onLownoiseLoraChainNameChange(index: Int, name: String) = onLoraNameChange(LoraChainKind.LOWNOISE, index, name)
    fun onLownoiseLoraChainStrengthChange(index: Int, strength: Float) = onLoraStrengthChange(LoraChainKind.LOWNOISE, index, strength)

    // Lifecycle methods
    abstract fun startListening(generationViewModel: GenerationViewModel)

    abstract fun stopListening(generationViewModel: GenerationViewModel)

    abstract fun clearPreviewForExecution(promptId: String)

    // Initialization
    fun initialize(context: Context, client: ComfyUIClient) {
        // A repeated call keeps the first context and client; the new ones are ignored.
        if (isInitialized) return

        applicationContext = context.applicationContext
        comfyUIClient = client

        // Initialize managers
        WorkflowManager.ensureInitialized(context)

        // Initialize workflow values storage
        workflowValuesStorage = WorkflowValuesStorage(context)

        // Everything is already in storage; don't deliver it as if it were freshly stored.
        mediaVersionShown = MediaStateHolder.storedMediaVersion.value

        // onInitialize runs while isInitialized is still false. reloadSavedState and
        // clearShownMedia called from inside it do nothing, and stored media versions are not
        // delivered yet.
        onInitialize()
        isInitialized = true
    }

    fun reloadSavedState() {
        // Ignored before initialize, since subclass state and storage are not set up yet.
        if (!isInitialized) return
        onReloadSavedState()
    }

    fun clearShownMedia() {
        if (!isInitialized) return
        onClearShownMedia()
    }

    init {
        // Keep the params' model cache in sync with the connection manager
        viewModelScope.launch(Dispatchers.Main) {
            ConnectionManager.modelCache.collect { modelCache ->
                _uiState.update { it.mapAllParams { p -> p.withModelCache(modelCache) } }
            }
        }

        // Hand each stored media version newer than the last one shown to onStoredMediaAvailable,
        // once this ViewModel is initialized.
        viewModelScope.launch(Dispatchers.Main) {
            // A StateFlow collector gets the current value first. That version was taken as shown
            // in initialize, so it is skipped. Versions that arrive before initialize are not kept
            // for later.
            MediaStateHolder.storedMediaVersion.collect { version ->
                if (isInitialized && version > mediaVersionShown) {
                    mediaVersionShown = version
                    // The collector waits for onStoredMediaAvailable to finish. Versions that
                    // arrive meanwhile are conflated, so only the latest one is handed on, once.
                    withContext(Dispatchers.IO) {
                        onStoredMediaAvailable()
                    }
                }
            }
        }
    }
}
