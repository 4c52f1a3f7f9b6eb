/*
 * Runs the text-to-image screen: it holds the workflow list, prompt and results in `_uiState`,
 * persists them per server, and turns generation events into a fetched and displayed image.
 * `onInitialize` loads workflows, then restores preferences, then restores the cached image, since
 * restoring looks workflows up in the list loaded first. A generation is tracked by registering
 * `handleGenerationEvent` with a `GenerationViewModel`; an `ImageGenerated` event leads to
 * `fetchGeneratedImage`, which reads the server history, downloads the first non-video output and
 * only then calls `completeGeneration`. Collectors started in `init` save params and outputs on
 * every later change and reload workflows whenever the workflow version emits.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.edit
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.cache.MediaStateHolder.MediaKey
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.GenerationOutputs
import sh.hnet.comfychair.util.Obfuscator
import sh.hnet.comfychair.util.SeasonalPrompts
import sh.hnet.comfychair.viewmodel.base.BaseGenerationViewModel
import sh.hnet.comfychair.viewmodel.base.GenerationParams

/**
 * ViewModel for text-to-image generation managing UI state and generation logic.
 */
class TextToImageViewModel : BaseGenerationViewModel<TextToImageUiState>() {

    /**
     * Preference keys are prefixed with the current server id, so each server keeps its own prompt
     * and selected workflow id in the same preferences file.
     */
    companion object {
        private const val TAG = "TextToImage"
        private const val PREFS_NAME = "TextToImageFragmentPrefs"
        private const val PREF_POSITIVE_PROMPT = "positivePrompt"
        private const val PREF_SELECTED_WORKFLOW_ID = "selectedWorkflowId"

        /** Owner ID for MediaStateHolder ownership tracking */
        const val OWNER_ID = "TEXT_TO_IMAGE"
    }

    /**
     * Built once, so `getInitialState` hands back the same instance on every call.
     */
    private val initialState = TextToImageUiState()

    override fun getInitialState(): TextToImageUiState = initialState

    /**
     * These two accessors let the base class read and replace the params block without knowing the
     * rest of the state type.
     */
    override fun TextToImageUiState.params(): GenerationParams = params
    override fun TextToImageUiState.withParams(params: GenerationParams): TextToImageUiState =
        copy(params = params)

    init {
        viewModelScope.launch {
            // Every change to params after the current one triggers `saveConfiguration`;
            // `distinctUntilChanged` stops equal states from causing repeat writes, and `drop(1)`
            // skips the value present when collection starts.
            _uiState.map { it.params }.distinctUntilChanged().drop(1).collect { saveConfiguration() }
        }
        viewModelScope.launch {
            // Persists the outputs and the shown index whenever they change; drop(1) skips the
            // startup or restored value, so it is not written straight back.
            OutputsFlow(_uiState).distinctUntilChanged().drop(1).collect(SaveOutputsCollector(this@TextToImageViewModel))
        }
        viewModelScope.launch {
            // Each emission rebuilds the workflow list, so workflows enabled or disabled elsewhere
            // show up without reopening the screen.
            WorkflowManager.workflowsVersion.collect { loadWorkflows() }
        }
    }

    // === Initialization ===

    override fun onInitialize() {
        DebugLogger.i(TAG, "Initializing")
        // Workflows must be loaded before `restorePreferences`, because it finds the saved
        // workflow id in `availableWorkflows`.
        loadWorkflows()
        restorePreferences()
        restoreLastGeneratedImage()
    }

    internal fun loadWorkflows() {
        // Without a context nothing is loaded and the current list stays as it is.
        applicationContext ?: run {
            DebugLogger.w(TAG, "loadWorkflows: Context not available")
            return
        }

        // Only enabled text-to-image workflows are listed, sorted by name for display.
        val workflows = WorkflowManager.getEnabledWorkflowsByType(WorkflowType.TTI)
            .map { WorkflowItem(it.id, it.name) }
            .sortedBy { it.name }

        val currentSelectedName = _uiState.value.selectedWorkflow
        // The current selection is kept by name if it still exists, otherwise the first entry is
        // used: with selection "B" and list [A, B], B stays; if B is gone, A is chosen; an empty
        // list selects nothing.
        val selectedWorkflow = (if (currentSelectedName.isNotEmpty()) {
            workflows.firstOrNull { it.name == currentSelectedName }
        } else null) ?: workflows.firstOrNull()

        _uiState.update { it.copy(availableWorkflows = workflows) }

        if (selectedWorkflow != null) {
            loadWorkflowValues(selectedWorkflow.id, selectedWorkflow.name)
        } else {
            // With no workflows at all, the selection is cleared without saving.
            updateParams(save = false) { it.copy(selectedWorkflowId = "", selectedWorkflow = "") }
        }
    }

    // === Workflow Switching ===

    override fun resetPromptToDefault() {
        val context = applicationContext ?: return
        val serverId = ConnectionManager.currentServerId ?: return

        viewModelScope.launch {
            // The stored prompt is removed on the IO dispatcher before the default is applied, so
            // the reset finishes before the toast is shown.
            withContext(Dispatchers.IO) {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                    remove("${serverId}_$PREF_POSITIVE_PROMPT")
                }
            }

            val defaultPrompt = SeasonalPrompts.getTextToImagePrompt()
            updateParams(save = false) { it.copy(positivePrompt = defaultPrompt) }
            _events.emit(GenerationScreenEvent.ShowToast(R.string.msg_prompt_preset_reset_success))
        }
    }

    override fun onWorkflowChange(workflowName: String) {
        // Names not in the loaded list are ignored.
        val workflow = _uiState.value.availableWorkflows.find { it.name == workflowName } ?: return
        DebugLogger.d(TAG, "onWorkflowChange: ${Obfuscator.workflowName(workflowName)}")
        switchWorkflow(workflow.id, workflow.name)
    }

    // === UI State Updates from Fragment ===

    fun onPreviewBitmapChange(bitmap: Bitmap?) {
        _uiState.value = _uiState.value.copy(previewBitmap = bitmap)
        // Every non-null preview frame is also cached, so the latest preview can be restored
        // later.
        if (bitmap != null) saveLastGeneratedImage(bitmap)
    }

    fun onCurrentResultChange(index: Int) {
        _uiState.update { state ->
            val maxIndex = (state.generationOutputs.size - 1).coerceAtLeast(0)
            state.copy(currentResultIndex = index.coerceIn(0, maxIndex))
        }
    }

    /**
     * Clears the preview once per new prompt_id.
     */
    override fun clearPreviewForExecution(promptId: String) {
        // Runs at most once per prompt id, so further preview events for the same execution do not
        // wipe what is already shown.
        if (promptId == lastClearedForPromptId) return

        lastClearedForPromptId = promptId
        // Unlike `clearPreview`, this also evicts the cached preview bitmap.
        MediaStateHolder.evict(MediaKey.TtiPreview)
        _uiState.value = _uiState.value.copy(
            previewBitmap = null,
            generationOutputs = emptyList(),
            currentResultIndex = 0,
            currentImageFilename = null,
            currentImageSubfolder = null,
            currentImageType = null
        )
    }

    fun clearPreview() {
        // Resetting the marker lets the next `clearPreviewForExecution` clear again even for a
        // prompt id already seen.
        lastClearedForPromptId = null
        _uiState.value = _uiState.value.copy(
            previewBitmap = null,
            generationOutputs = emptyList(),
            currentResultIndex = 0,
            currentImageFilename = null,
            currentImageSubfolder = null,
            currentImageType = null
        )
        // The cached image in MediaStateHolder is left in place
    }

    /**
     * Shows a fetched image and caches it.
     */
    internal fun setCurrentImage(bitmap: Bitmap, filename: String?, subfolder: String?, type: String?) {
        // The filename, subfolder and type are kept with the bitmap so the shown image can be
        // identified on the server.
        _uiState.value = _uiState.value.copy(
            previewBitmap = bitmap,
            currentImageFilename = filename,
            currentImageSubfolder = subfolder,
            currentImageType = type
        )
        saveLastGeneratedImage(bitmap)
    }

    // === Generation ===

    override fun startListening(generationViewModel: GenerationViewModel) {
        // The reference outlives the event handler, so a fetch already running can still call
        // `completeGeneration`.
        generationViewModelRef = generationViewModel
        generationViewModel.registerEventHandler(OWNER_ID) { event ->
            handleGenerationEvent(event)
        }
    }

    override fun stopListening(generationViewModel: GenerationViewModel) {
        generationViewModel.unregisterEventHandler(OWNER_ID)
        // The reference is dropped only when no generation is running and it still points at this
        // same instance; otherwise it is kept for the pending completion.
        if (!generationViewModel.generationState.value.isGenerating &&
            generationViewModelRef == generationViewModel
        ) {
            generationViewModelRef = null
        }
    }

    private fun handleGenerationEvent(event: GenerationEvent) {
        when (event) {
            is GenerationEvent.PreviewImage -> onPreviewBitmapChange(event.bitmap)
            is GenerationEvent.ImageGenerated -> {
                val promptId = event.promptId
                DebugLogger.i(TAG, "ImageGenerated: ${Obfuscator.promptId(promptId)}")
                // Completion is reported only after the image has been fetched and shown; on
                // failure the generation is not completed here.
                fetchGeneratedImage(promptId) { success ->
                    if (success) {
                        generationViewModelRef?.completeGeneration(promptId)
                    }
                }
            }
            is GenerationEvent.ConnectionLostDuringGeneration -> {
                DebugLogger.w(TAG, "ConnectionLostDuringGeneration")
                viewModelScope.launch {
                    val context = applicationContext
                    // Without a context an English fallback text is shown instead of the string
                    // resource.
                    val message = context?.getString(R.string.msg_connection_lost_generation_may_continue)
                        ?: "Connection lost. Will check for completion when reconnected."
                    _events.emit(GenerationScreenEvent.ShowToastMessage(message))
                }
            }
            is GenerationEvent.ClearPreviewForResume -> {}
            else -> {}
        }
    }

    // === Implementation of abstract methods ===

    override fun hasValidConfiguration(): Boolean = isReadyToGenerate(_uiState.value.params)

    fun prepareWorkflowJson(): String? {
        val params = _uiState.value.params
        // The workflow is prepared from the current params with the seed that `withSubmittedSeed`
        // supplies.
        return WorkflowManager.prepareWorkflow(params.selectedWorkflowId, withSubmittedSeed(params))
    }

    fun fetchGeneratedImage(promptId: String, onComplete: (Boolean) -> Unit) {
        val client = comfyUIClient
        // With no client the call fails at once, and `isFetching` is never set.
        if (client == null) { onComplete(false); return }
        _uiState.update { it.copy(isFetching = true) }
        // Every branch below clears `isFetching` and calls `onComplete` exactly once, with true
        // only when a bitmap arrives.
        client.fetchHistory(promptId) { history ->
            if (history != null) {
                try {
                    val outputs = GenerationOutputs.fromHistory(history, promptId)
                    // Only the first non-video output is downloaded; with two image outputs, the
                    // first is shown while both go into `generationOutputs`.
                    val imageOutput = outputs.firstOrNull { !it.isVideo }
                    if (imageOutput != null) {
                        val filename = imageOutput.filename
                        val subfolder = imageOutput.subfolder
                        val type = imageOutput.type
                        client.fetchImage(filename, subfolder, type) { bitmap, failureType ->
                            viewModelScope.launch {
                                if (bitmap != null) {
                                    // Outputs and index are set before `setCurrentImage`, so the
                                    // list and the shown image change together.
                                    _uiState.update { it.copy(generationOutputs = outputs, currentResultIndex = 0) }
                                    setCurrentImage(bitmap, filename, subfolder, type)
                                    _uiState.update { it.copy(isFetching = false) }
                                    onComplete(true)
                                } else {
                                    DebugLogger.w(TAG, "fetchImage failed: $failureType")
                                    _uiState.update { it.copy(isFetching = false) }
                                    onComplete(false)
                                }
                            }
                        }
                    } else {
                        _uiState.update { it.copy(isFetching = false) }
                        onComplete(false)
                    }
                } catch (_: Exception) {
                    // A parse failure from `fromHistory` is reported as an unsuccessful fetch
                    // instead of propagating.
                    _uiState.update { it.copy(isFetching = false) }
                    onComplete(false)
                }
            } else {
                _uiState.update { it.copy(isFetching = false) }
                onComplete(false)
            }
        }
    }

    // === Preferences ===

    override fun saveConfiguration() {
        // Nothing is saved while initialize restores the state, or the restore would read back
        // what loading the workflow saved before it.
        if (!isInitialized) return
        // Without a context or a current server nothing is written, since the keys need the server
        // id.
        val context = applicationContext ?: return
        val serverId = ConnectionManager.currentServerId ?: return
        val state = _uiState.value
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit {
            putString("${serverId}_$PREF_POSITIVE_PROMPT", state.positivePrompt)
            putString("${serverId}_$PREF_SELECTED_WORKFLOW_ID", state.selectedWorkflowId)
        }
        // Workflow-specific values are saved through the base class after the prompt and the
        // selected workflow id.
        saveWorkflowValues()
    }

    private fun restorePreferences() {
        val context = applicationContext ?: return
        val serverId = ConnectionManager.currentServerId ?: return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val defaultPositivePrompt = SeasonalPrompts.getTextToImagePrompt()

        // A missing saved prompt falls back to the seasonal default.
        val positivePrompt = prefs.getString("${serverId}_$PREF_POSITIVE_PROMPT", null) ?: defaultPositivePrompt
        val workflowId = prefs.getString("${serverId}_$PREF_SELECTED_WORKFLOW_ID", null)

        updateParams(save = false) { it.copy(positivePrompt = positivePrompt) }

        val currentState = _uiState.value
        // The workflow is chosen from the saved id first, then the current name, then the first
        // entry; if the saved id is unknown and a current name is set but missing from the list,
        // nothing is loaded.
        val workflowToLoad = (if (workflowId != null) {
            currentState.availableWorkflows.find { it.id == workflowId }
        } else null) ?: if (currentState.selectedWorkflow.isNotEmpty()) {
            currentState.availableWorkflows.find { it.name == currentState.selectedWorkflow }
        } else currentState.availableWorkflows.firstOrNull()

        if (workflowToLoad != null) {
            loadWorkflowValues(workflowToLoad.id, workflowToLoad.name)
        }
    }

    private fun saveLastGeneratedImage(bitmap: Bitmap) {
        // Passing the context lets the holder use it when it stores the bitmap.
        MediaStateHolder.putBitmap(MediaKey.TtiPreview, bitmap, applicationContext)
    }

    private fun restoreLastGeneratedImage() {
        val context = applicationContext

        // 1. Restore generation outputs
        if (_uiState.value.generationOutputs.isEmpty()) {
            // Saved outputs are only restored when none are already in the state, so fresh results
            // are never replaced.
            MediaStateHolder.loadGenerationOutputs(context, OWNER_ID)?.let { (outputs, currentIndex) ->
                _uiState.update { it.copy(generationOutputs = outputs, currentResultIndex = currentIndex) }
            }
        }

        // 2. Restore the cached preview bitmap if none is shown
        val cached = MediaStateHolder.getBitmap(MediaKey.TtiPreview, context)
        if (cached != null) {
            // The cached bitmap is applied only when no preview is shown, checked inside `update`
            // against the latest state.
            _uiState.update { state ->
                if (state.previewBitmap == null) state.copy(previewBitmap = cached) else state
            }
        }
    }

    override fun onStoredMediaAvailable() {
        // Runs the same restore as during initialization once stored media can be read.
        restoreLastGeneratedImage()
    }

    override fun onReloadSavedState() {
        // Params are reset to defaults first, so values from the previous server do not remain if
        // the saved ones cannot be found.
        _uiState.update { it.copy(params = GenerationParams()) }
        loadWorkflows()
        restorePreferences()
    }

    override fun onClearShownMedia() {
        // Only the shown image, outputs and index are cleared; the image file fields and the
        // cached bitmap stay as they are.
        _uiState.update { it.copy(previewBitmap = null, generationOutputs = emptyList(), currentResultIndex = 0) }
    }

}
