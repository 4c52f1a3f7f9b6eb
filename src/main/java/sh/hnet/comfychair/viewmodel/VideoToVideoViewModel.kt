package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.util.SeasonalPrompts
import sh.hnet.comfychair.util.VideoFrames
import sh.hnet.comfychair.viewmodel.base.BaseVideoGenerationViewModel
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.viewmodel.base.VideoResult

/** ViewModel for video-to-video generation (V2V workflow). */
class VideoToVideoViewModel : BaseVideoGenerationViewModel<VideoToVideoUiState>() {

    override fun getInitialState() = VideoToVideoUiState()
    override val tag = "VideoToVideo"
    override val ownerId = OWNER_ID
    override val workflowType = WorkflowType.V2V
    override val prefsName = "VideoToVideoFragmentPrefs"
    override val videoFilePrefix = "video_to_video_last_generated_"
    override val previewKey = MediaStateHolder.MediaKey.V2vPreview
    override fun videoKey(promptId: String) = MediaStateHolder.MediaKey.V2vVideo(promptId)
    override fun currentVideoPromptId() = MediaStateHolder.currentV2vPromptId
    override fun clearCurrentVideoPromptId() = MediaStateHolder.clearCurrentV2vPromptId()
    override fun defaultPositivePrompt() = SeasonalPrompts.getVideoToVideoPrompt()

    override fun VideoToVideoUiState.params() = params
    override fun VideoToVideoUiState.withParams(params: GenerationParams) = copy(params = params)
    override fun VideoToVideoUiState.video() = video
    override fun VideoToVideoUiState.withVideo(video: VideoResult) = copy(video = video)
    override fun VideoToVideoUiState.workflows() = availableWorkflows
    override fun VideoToVideoUiState.withWorkflows(workflows: List<WorkflowItem>) =
        copy(availableWorkflows = workflows)

    // Bumped whenever the source video is replaced, so the player re-keys to new content.
    private var sourceVersion = 0
    /**
     * The pre-increment gives the first call version=1, and every call yields a distinct URI even
     * for the same stored file (version=1, then version=2).
     */
    private fun versioned(uri: Uri) = uri.buildUpon()
        .appendQueryParameter("version", (++sourceVersion).toString()).build()
    // Extension of the source video's bytes (for the upload name/mime).
    private var sourceExtension = "mp4"

    override fun onInitialize() { super.onInitialize(); loadSavedSourceVideo() }
    override fun onStoredMediaAvailable() { super.onStoredMediaAvailable(); loadSavedSourceVideo() }
    override fun onClearShownMedia() { super.onClearShownMedia(); _uiState.update { it.copy(sourceVideoUri = null, sourceFrame = null) } }

    // The source video's bytes changed in the shared store while this screen stays open. Re-version
    // the URI so the player reloads.
    override fun onMediaStorageChanged() {
        super.onMediaStorageChanged()
        val context = applicationContext ?: return
        if (_uiState.value.sourceVideoUri != null) {
            viewModelScope.launch {
                val uri = MediaStateHolder.getVideoUri(context, MediaStateHolder.MediaKey.V2vSource) ?: return@launch
                val versioned = versioned(uri)
                // Apply the new URI only if a source is still shown; a clear that lands during the
                // lookup must not bring the video back.
                _uiState.update { if (it.sourceVideoUri != null) it.copy(sourceVideoUri = versioned) else it }
            }
        }
    }

    override fun hasValidConfiguration(): Boolean =
        _uiState.value.sourceVideoUri != null && isReadyToGenerate(_uiState.value.params)

    // Re-derive the source video's first frame and versioned URI from the stored bytes.
    private fun loadSavedSourceVideo() {
        val context = applicationContext ?: return
        // Restores only when nothing is shown and stored bytes exist, so a source already in
        // memory is kept.
        if (_uiState.value.sourceVideoUri == null &&
            MediaStateHolder.hasVideoBytes(MediaStateHolder.MediaKey.V2vSource, context)) {
            viewModelScope.launch {
                val uri = MediaStateHolder.getVideoUri(context, MediaStateHolder.MediaKey.V2vSource) ?: return@launch
                val versioned = versioned(uri)
                val frame = withContext(Dispatchers.IO) {
                    VideoFrames.firstFrame(context, versioned, FRAME_MAX_PX)
                }
                _uiState.update {
                    // Fill only if the slot is still empty, so a source picked while this frame
                    // was decoding is not overwritten by the stored one.
                    if (it.sourceVideoUri == null) it.copy(sourceVideoUri = versioned, sourceFrame = frame)
                    else it
                }
            }
        }
    }

    fun onViewModeChange(mode: VideoToVideoViewMode) = _uiState.update { it.copy(viewMode = mode) }

    // ── Source video ─────────────────────────────────────────────────────────

    fun clearSourceVideo() {
        val context = applicationContext ?: return
        // The UI is cleared at once, and the stored bytes are deleted afterwards in the
        // background.
        _uiState.update { it.copy(sourceVideoUri = null, sourceFrame = null) }
        viewModelScope.launch { MediaStateHolder.evictAndDeleteFromDisk(context, MediaStateHolder.MediaKey.V2vSource) }
    }

    fun onSourceVideoChange(context: Context, uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // Pre-check the reported size so an oversized clip never loads; then read the bytes.
            val resolver = context.contentResolver
            val size = resolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
            // A provider that reports no size gives null, and the bytes are then read under the
            // same cap. A reported size over the cap is rejected without reading anything.
            val result = if (size != null && size > MAX_SOURCE_BYTES) VideoFrames.ReadResult.TooLarge
            else VideoFrames.readBytes(context, uri, MAX_SOURCE_BYTES)

            when (result) {
                is VideoFrames.ReadResult.Ok -> {
                    // An unknown MIME type or one with no mapped extension falls back to "mp4",
                    // for example "video/webm" becomes "webm" and null becomes "mp4".
                    val ext = resolver.getType(uri)?.let {
                        MimeTypeMap.getSingleton().getExtensionFromMimeType(it)
                    }.orEmpty().ifEmpty { "mp4" }
                    if (!setSource(context, result.bytes, ext)) {
                        _events.emit(GenerationScreenEvent.ShowToast(R.string.error_source_video_unreadable))
                    }
                }
                VideoFrames.ReadResult.TooLarge ->
                    _events.emit(GenerationScreenEvent.ShowToast(R.string.error_source_video_too_large))
                VideoFrames.ReadResult.Unreadable ->
                    _events.emit(GenerationScreenEvent.ShowToast(R.string.error_source_video_unreadable))
            }
        }
    }

    /**
     * Bind a server-side video file as the source. We fetch the bytes, store them in the shared
     * slot via the existing setSource flow, and tag the result as a server source so
     * [prepareWorkflow] references the server file instead of uploading the bytes.
     */
    fun onServerSourceVideo(context: Context, name: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val bytes = SourceUploads.serverVideo(name)
            if (bytes == null) {
                _events.emit(GenerationScreenEvent.ShowToast(R.string.error_source_video_unreadable))
                return@launch
            }
            // The size check comes after the full fetch, because the server file's length is only
            // known from its bytes.
            if (bytes.size > MAX_SOURCE_BYTES) {
                _events.emit(GenerationScreenEvent.ShowToast(R.string.error_source_video_too_large))
                return@launch
            }
            // A name without a '.' yields "mp4", and "clip.MOV" yields "mov".
            val ext = name.substringAfterLast('.', "mp4").lowercase()
            if (!setSource(context, bytes, ext)) {
                _events.emit(GenerationScreenEvent.ShowToast(R.string.error_source_video_unreadable))
                return@launch
            }
            // Mark the source as server-bound so prepareWorkflow skips the upload step.
            _uiState.update { s ->
                s.copy(sourceServer = s.sourceVideoUri?.let { u -> ServerSource(name, u) })
            }
        }
    }

    /**
     * Accept a video's raw bytes as the v2v source. The encoded bytes are uploaded to
     * ComfyUI at generation time exactly like a picked source. Returns true on success.
     */
    suspend fun useAsSource(context: Context, bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
        // If the base has no application context, this falls back to the caller's application
        // context.
        val app = applicationContext ?: context.applicationContext
        setSource(app, bytes, "mp4")
    }

    /**
     * Store raw bytes in the shared V2V source slot, version the URI, derive the first
     * frame and record the extension the upload name/mime will carry. Returns false when
     * no URI is available for the stored bytes.
     */
    private suspend fun setSource(context: Context, bytes: ByteArray, extension: String): Boolean {
        val sourceKey = MediaStateHolder.MediaKey.V2vSource
        MediaStateHolder.putVideoBytes(sourceKey, bytes, context)
        val uri = MediaStateHolder.getVideoUri(context, sourceKey) ?: return false
        val versioned = versioned(uri)
        val frame = VideoFrames.firstFrame(context, versioned, FRAME_MAX_PX)
        // This is reached only after a URI exists, so a failed store keeps the previous extension.
        sourceExtension = extension
        // Reduce on the current state (not a stale snapshot) so picking a source doesn't
        // clobber concurrent param edits on the base's GenerationParams.
        _uiState.update {
            // Picking a source also switches the view to SOURCE.
            it.copy(viewMode = VideoToVideoViewMode.SOURCE, sourceVideoUri = versioned, sourceFrame = frame)
        }
        return true
    }

    // ── Workflow preparation ─────────────────────────────────────────────────

    /**
     * Ensure connection, then build the V2V workflow JSON. Does NOT send — the caller
     * queues it. Returns null when not connected or on a validation or upload failure.
     */
    suspend fun prepareWorkflow(): String? {
        val client = comfyUIClient ?: return null
        val context = applicationContext ?: return null
        // Bridges the callback into a suspend call; the callback must fire exactly once, because a
        // second resume throws IllegalStateException.
        val ready = suspendCoroutine { cont ->
            ConnectionManager.ensureConnection(context) { ok -> cont.resume(ok) }
        }
        if (!ready) return null

        // The snapshot is taken after the connection wait, so edits made while connecting are
        // included.
        val state = _uiState.value
        val params = state.params
        if (state.sourceVideoUri == null) {
            _events.emit(GenerationScreenEvent.ShowToast(R.string.msg_no_source_video))
            return null
        }
        // Parameter errors return null without a toast, unlike a missing source.
        if (params.hasErrors) return null

        _uiState.update { it.copy(isUploading = true) }
        try {
            // Server-bound source still matching the current URI → use its server filename directly.
            val sourceFilename = state.sourceServer.nameWhile(state.sourceVideoUri)
                ?: run {
                    // Load the stored source bytes for the upload.
                    val sourceKey = MediaStateHolder.MediaKey.V2vSource
                    val bytes = withContext(Dispatchers.IO) {
                        MediaStateHolder.getVideoBytes(sourceKey, context)
                    } ?: run {
                        _events.emit(GenerationScreenEvent.ShowToast(R.string.msg_no_source_video))
                        return null
                    }
                    // An extension with no known MIME type is uploaded as video/mp4.
                    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sourceExtension) ?: "video/mp4"
                    // Upload the source video so the workflow can reference it by filename.
                    val uploaded = SourceUploads.bytes(client, "v2v_source", bytes, sourceExtension, mime)
                    uploaded.filename ?: run {
                        if (!SourceUploads.alertIfConnection(context, uploaded.failure)) {
                            _events.emit(GenerationScreenEvent.ShowToast(R.string.error_upload_source_video))
                        }
                        return null
                    }
                }
            return WorkflowManager.prepareWorkflow(
                params.selectedWorkflowId,
                withSubmittedSeed(params),
                WorkflowManager.WorkflowImages(videoFilename = sourceFilename),
            )
        } finally {
            // This runs on every exit, including the early returns inside the nested run blocks
            // and thrown exceptions, so isUploading never stays stuck at true.
            _uiState.update { it.copy(isUploading = false) }
        }
    }

    companion object {
        /** Owner id this screen registers under. */
        const val OWNER_ID = "VIDEO_TO_VIDEO"
        /** Largest accepted source video, in bytes. */
        const val MAX_SOURCE_BYTES = 100L * 1024 * 1024
        /** Maximum size in pixels of decoded source frames. */
        private const val FRAME_MAX_PX = 1280
    }

}
