package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.util.SeasonalPrompts
import sh.hnet.comfychair.viewmodel.base.BaseVideoGenerationViewModel
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.viewmodel.base.VideoResult

/** ViewModel for image-to-video generation (ITV workflow): a source image animated by the workflow. */
class ImageToVideoViewModel : BaseVideoGenerationViewModel<ImageToVideoUiState>() {

    override fun getInitialState() = ImageToVideoUiState()
    override val tag = "ImageToVideo"
    override val ownerId = OWNER_ID
    override val workflowType = WorkflowType.ITV
    override val prefsName = "ImageToVideoFragmentPrefs"
    override val videoFilePrefix = "image_to_video_last_generated_"
    override val previewKey = MediaStateHolder.MediaKey.ItvPreview
    override fun videoKey(promptId: String) = MediaStateHolder.MediaKey.ItvVideo(promptId)
    override fun currentVideoPromptId() = MediaStateHolder.currentItvPromptId
    override fun clearCurrentVideoPromptId() = MediaStateHolder.clearCurrentItvPromptId()
    override fun defaultPositivePrompt() = SeasonalPrompts.getImageToVideoPrompt()

    override fun ImageToVideoUiState.params() = params
    override fun ImageToVideoUiState.withParams(params: GenerationParams) = copy(params = params)
    override fun ImageToVideoUiState.video() = video
    override fun ImageToVideoUiState.withVideo(video: VideoResult) = copy(video = video)
    override fun ImageToVideoUiState.workflows() = availableWorkflows
    override fun ImageToVideoUiState.withWorkflows(workflows: List<WorkflowItem>) =
        copy(availableWorkflows = workflows)

    override fun onInitialize() { super.onInitialize(); restoreSourceImage() }
    override fun onStoredMediaAvailable() { super.onStoredMediaAvailable(); restoreSourceImage() }
    override fun onClearShownMedia() { super.onClearShownMedia(); _uiState.update { it.copy(sourceImage = null, sourceServer = null) } }

    override fun hasValidConfiguration(): Boolean =
        _uiState.value.sourceImage != null && isReadyToGenerate(_uiState.value.params)

    // The stored source comes back only while none is shown.
    private fun restoreSourceImage() {
        val bitmap = MediaStateHolder.getBitmap(MediaStateHolder.MediaKey.ItvSource, applicationContext) ?: return
        _uiState.update { if (it.sourceImage == null) it.copy(sourceImage = bitmap) else it }
    }

    fun onViewModeChange(mode: ImageToVideoViewMode) = _uiState.update { it.copy(viewMode = mode) }

    // ── Source image ─────────────────────────────────────────────────────────

    fun onSourceImageChange(context: Context, uri: Uri) {
        viewModelScope.launch { applySource({ sourceImageChange(context, uri) }, context, null) }
    }

    fun onServerSourceImage(context: Context, name: String) {
        viewModelScope.launch { applySource({ serverSourceImage(name) }, context, name) }
    }

    fun clearSourceImage() {
        _uiState.update { it.copy(sourceImage = null, sourceServer = null) }
        val context = applicationContext ?: return
        viewModelScope.launch { MediaStateHolder.evictAndDeleteFromDisk(context, MediaStateHolder.MediaKey.ItvSource) }
    }

    /** Takes [bitmap] (a sent result or a video's last frame) as the source and shows it. */
    suspend fun useAsSource(context: Context, bitmap: Bitmap) {
        applySource({ bitmap }, applicationContext ?: context.applicationContext, null)
        onViewModeChange(ImageToVideoViewMode.SOURCE)
    }

    // ── Workflow preparation ─────────────────────────────────────────────────

    /**
     * Ensure connection, upload the source image unless it is a server input, then build the ITV
     * workflow JSON. Returns null when not connected or on a validation or upload failure.
     */
    suspend fun prepareWorkflow(): String? {
        val client = comfyUIClient ?: return null
        val context = applicationContext ?: return null
        val ready = suspendCoroutine { cont ->
            ConnectionManager.ensureConnection(context, PrepareWorkflowConnectedCallback(cont))
        }
        if (!ready) return null

        val state = _uiState.value
        val params = state.params
        val source = state.sourceImage ?: run {
            _events.emit(GenerationScreenEvent.ShowToast(R.string.msg_no_source_image))
            return null
        }
        if (params.hasErrors) return null

        _uiState.update { it.copy(isUploading = true) }
        try {
            val uploaded = SourceUploads.image(client, "itv_source", source, state.sourceServer)
            val filename = uploaded.filename ?: run {
                if (!SourceUploads.alertIfConnection(context, uploaded.failure)) {
                    _events.emit(GenerationScreenEvent.ShowToast(R.string.error_submit_failed))
                }
                return null
            }
            return WorkflowManager.prepareWorkflow(
                params.selectedWorkflowId,
                withSubmittedSeed(params),
                WorkflowManager.WorkflowImages(imageFilename = filename),
            )
        } finally {
            _uiState.update { it.copy(isUploading = false) }
        }
    }

    companion object {
        /** Owner id this screen registers under. */
        const val OWNER_ID = "IMAGE_TO_VIDEO"
    }
}
