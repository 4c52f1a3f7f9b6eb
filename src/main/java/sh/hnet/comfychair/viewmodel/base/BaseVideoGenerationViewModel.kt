/*
 * Keeps the video screen's shared state (prompt, selected workflow, live preview bitmap, fetched
 * video URI and output list) in `_uiState`. Subclasses map that state to a `VideoResult` through
 * `video()` and `withVideo`. Two collectors are started at construction: one saves generation
 * outputs whenever they change, and one reloads the workflow list whenever the registry version
 * emits. `onInitialize` loads workflows before restoring preferences, so the saved workflow id can
 * be matched against the list. After `startListening` registers a handler, preview events update
 * the preview bitmap. A finished video is fetched from history and replaces the whole
 * `VideoResult`.
 */
package sh.hnet.comfychair.viewmodel.base

import android.content.Context
import android.graphics.Bitmap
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
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator
import sh.hnet.comfychair.util.ValidationUtils
import sh.hnet.comfychair.util.VideoUtils
import sh.hnet.comfychair.viewmodel.GenerationEvent
import sh.hnet.comfychair.viewmodel.GenerationScreenEvent
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.WorkflowItem
import sh.hnet.comfychair.workflow.WorkflowConstraintsProvider

/**
 * Shared base ViewModel for video generation screens.
 *
 * Encapsulates the common logic of video screens: initialization, configuration,
 * workflow management, video fetching, preview management, and GenerationViewModel
 * integration.
 *
 * Subclasses provide abstract properties identifying their workflow type,
 * key prefix, persistence state IDs, and video result access.
 */
abstract class BaseVideoGenerationViewModel<UiState>() : BaseGenerationViewModel<UiState>() {

    private companion object {
        // Preference key suffixes, prefixed with the current server id
        const val KEY_SELECTED_WORKFLOW_ID = "selectedWorkflowId"
        const val KEY_POSITIVE_PROMPT = "positivePrompt"
    }

    // --- Abstract properties from subclass ---

    protected abstract val workflowType: WorkflowType
    protected abstract val tag: String
    protected abstract val videoFilePrefix: String
    protected abstract val prefsName: String
    protected abstract val ownerId: String
    /**
     * Cache slot for the live preview bitmap. It is evicted when a new execution starts and
     * deleted from disk once the final video has been fetched.
     */
    protected abstract val previewKey: MediaStateHolder.MediaKey

    protected abstract fun defaultPositivePrompt(): String
    protected abstract fun videoKey(promptId: String): MediaStateHolder.MediaKey
    protected abstract fun currentVideoPromptId(): String?
    protected abstract fun clearCurrentVideoPromptId()
    /**
     * `video()` and `withVideo` are the read and write halves that `updateVideo` combines, so
     * every video change goes through a single state update.
     */
    protected abstract fun UiState.video(): VideoResult
    protected abstract fun UiState.withVideo(video: VideoResult): UiState
    protected abstract fun UiState.workflows(): List<WorkflowItem>
    protected abstract fun UiState.withWorkflows(workflows: List<WorkflowItem>): UiState

    // --- Cached length workflow constraints ---

    // Pair(workflowName, constraints). Reused while `.first` matches the
    // currently selected workflow.
    private var lengthGrid: Pair<String, WorkflowConstraintsProvider.NumericConstraints>? = null

    // --- Init ---

    init {
        // Persist generation outputs whenever they change.
        viewModelScope.launch(Dispatchers.Main) {
            // `distinctUntilChanged` skips emissions where neither the outputs nor the index
            // changed. `drop(1)` skips the value present when collection starts, so that starting
            // value is not written back to storage.
            _uiState
                .map { it.video().generationOutputs to it.video().currentResultIndex }
                .distinctUntilChanged()
                .drop(1)
                .collect { (outputs, index) ->
                    MediaStateHolder.saveGenerationOutputs(
                        applicationContext, ownerId, outputs, index
                    )
                }
        }

        // Auto-reload workflows when the registry changes
        viewModelScope.launch(Dispatchers.Main) {
            // Each emission rebuilds the workflow list and reselects a workflow, keeping the
            // current one if it is still enabled.
            WorkflowManager.workflowsVersion.collect {
                loadWorkflows()
            }
        }
    }

    // --- Hooks ---

    override val fallbackParams: GenerationParams get() = getVideoScreenDefaults()

    /**
     * Constraints are cached per workflow name. The cache is filled only once the node type
     * registry is populated, so constraints read before that are fetched again on the next call
     * instead of sticking.
     */
    override fun validateLength(length: String): String? {
        val workflowName = currentParams.selectedWorkflow
        val cached = lengthGrid?.takeIf { it.first == workflowName }?.second
        val constraints = cached ?: WorkflowConstraintsProvider
            .getConstraints("length", workflowName)
            .also { if (ConnectionManager.nodeTypeRegistry.isPopulated) lengthGrid = workflowName to it }

        // A minimum of 0 is raised to 1 as the step minimum. For example, a minimum of 0.0 with a
        // step of 4.0 passes `stepMin = 1` and `gridStep = 4`.
        return ValidationUtils.validateVideoLength(
            length = length,
            context = applicationContext,
            stepMin = constraints.min.toInt().coerceAtLeast(1),
            gridStep = constraints.step.toInt()
        )
    }

    // --- Update helper for video ---

    protected fun updateVideo(transform: (VideoResult) -> VideoResult) {
        // The transform runs inside `update`, so it may run more than once if the state changes at
        // the same moment. It should therefore have no side effects.
        _uiState.update { current ->
            current.withVideo(transform(current.video()))
        }
    }

    // --- Initialization ---

    override fun onInitialize() {
        DebugLogger.i(tag, "Initializing")
        // Must run before `restorePreferences`, which looks up the saved workflow id in the
        // workflow list that this call fills in.
        loadWorkflows()
        restorePreferences()
        // The preview is restored first, but it is kept only while no video URI is shown. A video
        // found later in `loadLastGeneratedVideo` still takes the screen.
        restoreLastPreviewImage()
        loadLastGeneratedVideo()
    }

    override fun onStoredMediaAvailable() {
        restoreLastPreviewImage()
        loadLastGeneratedVideo()
    }

    override fun onReloadSavedState() {
        // Params go back to screen defaults first, then the workflow and saved prompt are applied
        // on top again.
        _uiState.update { it.withParams(getVideoScreenDefaults()) }
        loadWorkflows()
        restorePreferences()
    }

    /**
     * Looks up the URI again after storage moves. It is swapped in only if a video is already on
     * screen, so a cleared screen stays empty.
     */
    override fun onMediaStorageChanged() {
        val context = applicationContext ?: return
        val promptId = currentVideoPromptId() ?: return
        val key = videoKey(promptId)
        viewModelScope.launch {
            val freshUri = MediaStateHolder.getVideoUri(context, key) ?: return@launch
            updateVideo {
                if (it.currentVideoUri != null)
                    it.copy(currentVideoUri = freshUri)
                else it
            }
        }
    }

    override fun onClearShownMedia() {
        // Resetting the marker lets the next `clearPreviewForExecution` clear the screen even if
        // it is for the same prompt id.
        lastClearedForPromptId = null
        updateVideo { VideoResult() }
    }

    // --- Workflow Management ---

    internal fun loadWorkflows() {
        if (applicationContext == null) return

        val workflowItems = WorkflowManager
            .getEnabledWorkflowsByType(workflowType)
            .map { WorkflowItem(it.id, it.name) }
            .sortedBy { it.displayName }

        // Keeps the current selection by name if it is still in the list, otherwise falls back to
        // the first workflow by display name. With an empty list, the selection is cleared to
        // empty strings.
        val selectedWorkflowName = _uiState.value.params().selectedWorkflow
        val found = workflowItems.find { it.name == selectedWorkflowName }
            ?: workflowItems.firstOrNull()

        _uiState.update { it.withWorkflows(workflowItems) }

        if (found != null) {
            loadWorkflowValues(found.id, found.name)
        } else {
            updateParams(false) { it.copy(selectedWorkflowId = "", selectedWorkflow = "") }
        }
    }

    // --- Configuration ---

    private fun restorePreferences() {
        applicationContext ?: return
        val serverId = ConnectionManager.currentServerId ?: return

        val prefs = applicationContext!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        // Keys are scoped to the server, as `<serverId>_selectedWorkflowId`, so each server keeps
        // its own workflow and prompt. With no current server, nothing is restored or saved.
        val workflowId = prefs.getString("${serverId}_$KEY_SELECTED_WORKFLOW_ID", "") ?: ""
        val prompt = prefs.getString("${serverId}_$KEY_POSITIVE_PROMPT", null)
            ?: defaultPositivePrompt()

        updateParams(false) { it.copy(positivePrompt = prompt) }

        // The saved id wins, then the currently selected name, then the first item. If the list is
        // empty, only the prompt is restored.
        val items = _uiState.value.workflows()
        val found = items.find { it.id == workflowId }
            ?: items.find { it.name == _uiState.value.params().selectedWorkflow }
            ?: items.firstOrNull()
        if (found != null) {
            loadWorkflowValues(found.id, found.name)
        }
    }

    override fun saveConfiguration() {
        applicationContext ?: return
        val serverId = ConnectionManager.currentServerId ?: return

        val params = currentParams
        val prefs = applicationContext!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        prefs.edit()
            .putString("${serverId}_$KEY_SELECTED_WORKFLOW_ID", params.selectedWorkflowId)
            .putString("${serverId}_$KEY_POSITIVE_PROMPT", params.positivePrompt)
            .apply()

        // Per-workflow values are saved after the screen-level keys. Both happen only when a
        // context and a server id are present.
        saveWorkflowValues()
    }

    override fun onWorkflowChange(workflowName: String) {
        // Names not present in the current workflow list are ignored.
        val item = _uiState.value.workflows().find { it.name == workflowName } ?: return
        DebugLogger.d(tag, "onWorkflowChange: ${Obfuscator.workflowName(workflowName)}")
        switchWorkflow(item.id, item.name)
    }

    override fun resetPromptToDefault() {
        val context = applicationContext ?: return
        val serverId = ConnectionManager.currentServerId ?: return

        viewModelScope.launch {
            // The preference edit runs on the IO dispatcher. Execution then returns to the
            // launching dispatcher to update params and emit the toast.
            withContext(Dispatchers.IO) {
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit()
                    .remove("${serverId}_$KEY_POSITIVE_PROMPT")
                    .apply()
            }

            val default = defaultPositivePrompt()
            updateParams(false) { it.copy(positivePrompt = default) }
            _events.emit(GenerationScreenEvent.ShowToast(R.string.msg_prompt_preset_reset_success))
        }
    }

    // --- Preview ---

    fun onPreviewBitmapChange(bitmap: Bitmap) {
        updateVideo { it.copy(previewBitmap = bitmap) }
        // The bitmap is also stored under `previewKey` so `restoreLastPreviewImage` can bring it
        // back after the screen is recreated.
        MediaStateHolder.putBitmap(previewKey, bitmap, applicationContext)
    }

    fun onCurrentResultChange(index: Int) {
        updateVideo {
            // Clamps the index to the output range. With 3 outputs, index 5 becomes 2. With no
            // outputs, the upper bound is raised to 0, so any index becomes 0.
            it.copy(currentResultIndex = index.coerceIn(0, (it.generationOutputs.size - 1).coerceAtLeast(0)))
        }
    }

    override fun clearPreviewForExecution(promptId: String) {
        // Called once per prompt id. Repeated calls for the same execution are skipped, so later
        // preview frames are not wiped.
        if (promptId == lastClearedForPromptId) return
        lastClearedForPromptId = promptId
        MediaStateHolder.evict(previewKey)
        updateVideo { VideoResult() }
        clearCurrentVideoPromptId()
    }

    fun clearPreview() {
        lastClearedForPromptId = null
        updateVideo { VideoResult() }
        clearCurrentVideoPromptId()
    }

    private fun restoreLastPreviewImage() {
        val bitmap = MediaStateHolder.getBitmap(previewKey, applicationContext) ?: return
        updateVideo {
            // Only fills an empty screen. An existing preview or a shown video is left as is.
            if (it.previewBitmap != null || it.currentVideoUri != null) it
            else it.copy(previewBitmap = bitmap)
        }
    }

    private fun loadLastGeneratedVideo() {
        val context = applicationContext ?: return
        // Stored outputs are loaded only when memory holds none, so outputs from the current
        // session are never overwritten.
        if (_uiState.value.video().generationOutputs.isEmpty()) {
            MediaStateHolder.loadGenerationOutputs(context, ownerId)?.let { (outputs, index) ->
                updateVideo { it.copy(generationOutputs = outputs, currentResultIndex = index) }
            }
        }
        val promptId = currentVideoPromptId() ?: return
        val key = videoKey(promptId)
        // Without stored video bytes for that prompt, no URI lookup is launched.
        if (!MediaStateHolder.hasVideoBytes(key, context)) return

        viewModelScope.launch {
            val persistedUri = MediaStateHolder.getVideoUri(context, key) ?: return@launch
            updateVideo {
                // A URI set in the meantime, for example by a fetch that finished first, is kept.
                if (it.currentVideoUri != null) it
                else it.copy(currentVideoUri = persistedUri)
            }
        }
    }

    // --- GenerationViewModel Integration ---

    override fun startListening(generationViewModel: GenerationViewModel) {
        generationViewModelRef = generationViewModel
        // Restore the last-generated video if we don't have it in UI state yet.
        if (_uiState.value.video().currentVideoUri == null) {
            loadLastGeneratedVideo()
        }
        generationViewModel.registerEventHandler(ownerId) { event ->
            handleGenerationEvent(event)
        }
    }

    override fun stopListening(generationViewModel: GenerationViewModel) {
        generationViewModel.unregisterEventHandler(ownerId)
        // The reference is kept while a generation is still running, so `fetchGeneratedVideo` can
        // still call `completeGeneration` after the screen stops listening.
        if (!generationViewModel.generationState.value.isGenerating
            && generationViewModelRef == generationViewModel
        ) {
            generationViewModelRef = null
        }
    }

    private fun handleGenerationEvent(event: GenerationEvent) {
        when (event) {
            is GenerationEvent.PreviewImage -> {
                onPreviewBitmapChange(event.bitmap)
            }
            is GenerationEvent.VideoGenerated -> {
                DebugLogger.i(tag, "VideoGenerated: ${Obfuscator.promptId(event.promptId)}")
                fetchGeneratedVideo(event.promptId)
            }
            is GenerationEvent.ConnectionLostDuringGeneration -> {
                viewModelScope.launch {
                    val message = applicationContext?.getString(R.string.msg_connection_lost_generation_may_continue)
                        ?: "Connection lost. Will check for completion when reconnected."
                    _events.emit(GenerationScreenEvent.ShowToastMessage(message))
                }
            }
            is GenerationEvent.ClearPreviewForResume -> {
                // No action needed on video screens.
            }
            else -> {}
        }
    }

    private fun fetchGeneratedVideo(promptId: String) {
        val context = applicationContext ?: return
        val client = comfyUIClient ?: return
        // `isFetching` is set before the request and cleared on both success and failure in
        // `onComplete`.
        updateVideo { it.copy(isFetching = true) }

        VideoUtils.fetchVideoFromHistory(
            context, client, promptId, videoFilePrefix,
            onComplete = { videoUri, outputs ->
                updateVideo { it.copy(isFetching = false) }
                if (videoUri != null) {
                    DebugLogger.i(tag, "Video fetch successful")
                    // The whole `VideoResult` is replaced, which drops the preview bitmap and sets
                    // the result index to its default.
                    updateVideo {
                        VideoResult(
                            currentVideoUri = videoUri,
                            generationOutputs = outputs
                        )
                    }
                    // Final video replaces the preview slot.
                    viewModelScope.launch {
                        // Removes the stored preview so `restoreLastPreviewImage` does not bring
                        // back a stale frame.
                        MediaStateHolder.evictAndDeleteFromDisk(context, previewKey)
                    }
                    // Completion is reported only after a successful fetch. On failure, the
                    // generation is not marked complete here.
                    generationViewModelRef?.completeGeneration(promptId)
                } else {
                    DebugLogger.w(tag, "Video fetch failed")
                }
            }
        )
    }

}
