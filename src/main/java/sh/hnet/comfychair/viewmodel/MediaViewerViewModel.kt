package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.InMemoryVideo
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaCacheKey
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.ui.components.SharedVideoPlayer
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.mediaOriginKey
import sh.hnet.comfychair.ui.components.readShownVideo
import sh.hnet.comfychair.util.GenerationMetadata
import sh.hnet.comfychair.util.GenerationMetadataLoader
import sh.hnet.comfychair.util.MediaExport
import sh.hnet.comfychair.util.VideoFrames

/** One page of the viewer: a server file ([promptId] empty for a single local item). */
data class MediaViewerItem(
    val promptId: String,
    val filename: String,
    val subfolder: String,
    val type: String,
    val isVideo: Boolean,
    val generationIndex: Int = 0,
    val duration: Long = 0,
) {
    val cacheKey: MediaCacheKey get() = MediaCacheKey(promptId, filename)
}

data class MediaViewerUiState(
    val mode: ViewerMode = ViewerMode.GALLERY,
    val items: List<MediaViewerItem> = emptyList(),
    val currentIndex: Int = 0,
    /** The current page's image (a single item's poster, or the loaded image). */
    val currentBitmap: Bitmap? = null,
    val currentVideoUri: Uri? = null,
    val isLoading: Boolean = false,
    val isUiVisible: Boolean = true,
) {
    val totalCount: Int get() = items.size
    val currentItem: MediaViewerItem? get() = items.getOrNull(currentIndex)
}

/**
 * The full-screen media viewer, one for the session: a gallery of server files to page through,
 * or a single image or video. Deleting (gallery mode) hides the current item's whole job at once;
 * the server forgets it only when [commitDeletion] runs (the screen's undo snackbar ends).
 */
class MediaViewerViewModel : ViewModel() {
    private var context: Context? = null
    private var onClosed: (String?) -> Unit = {}
    private var originKey: String? = null
    private var poster: Bitmap? = null
    private var singleUri: Uri? = null
    private var loadJob: Job? = null

    /** Every item the viewer was opened with; pending deletions hide theirs from [uiState]. */
    private var allItems = emptyList<MediaViewerItem>()
    private val pendingDeletions = HashMap<Long, String>()
    private var nextDeletionId = 1L

    private val _isOpen = MutableStateFlow(false)
    val isOpen: StateFlow<Boolean> = _isOpen.asStateFlow()

    private val _uiState = MutableStateFlow(MediaViewerUiState())
    val uiState: StateFlow<MediaViewerUiState> = _uiState.asStateFlow()

    private val _currentMetadata = MutableStateFlow<GenerationMetadata?>(null)
    val currentMetadata: StateFlow<GenerationMetadata?> = _currentMetadata.asStateFlow()

    private val _isLoadingMetadata = MutableStateFlow(false)
    val isLoadingMetadata: StateFlow<Boolean> = _isLoadingMetadata.asStateFlow()

    private val _events = Channel<MediaViewerEvent>(Channel.BUFFERED)
    val events: Flow<MediaViewerEvent> = _events.receiveAsFlow()

    /**
     * Opens the viewer on [items] at [initialIndex]; [onClosed] gets the file name of the item
     * shown when it closes. A single image may bring its [poster], a single video its [uri].
     */
    fun open(
        context: Context,
        mode: ViewerMode,
        items: List<MediaViewerItem>,
        initialIndex: Int,
        onClosed: (String?) -> Unit = {},
        poster: Bitmap? = null,
        uri: Uri? = null,
        originKey: String? = null,
    ) {
        // An index that no longer points into the list (a refresh replaced it) opens nothing.
        if (initialIndex !in items.indices) return onClosed(null)
        this.context = context.applicationContext
        this.onClosed = onClosed
        this.originKey = originKey
        this.poster = poster
        this.singleUri = uri
        allItems = items
        _uiState.value = MediaViewerUiState(mode, items, initialIndex, poster, uri)
        _currentMetadata.value = null
        _isOpen.value = true
        loadCurrent()
    }

    fun close() {
        if (!_isOpen.value) return
        loadJob?.cancel()
        _isOpen.value = false
        val closed = onClosed
        onClosed = {}
        poster = null
        closed(_uiState.value.currentItem?.filename)
    }

    /** The key of the current page's origin: the one given, else the key its tile publishes. */
    fun currentOriginKey(): String? =
        originKey ?: _uiState.value.currentItem?.let { mediaOriginKey(it.promptId, it.filename) }

    /** The current page's still, for the open and close flights. */
    fun currentStill(): Bitmap? {
        val state = _uiState.value
        return state.currentBitmap ?: state.currentItem?.let { MediaCache.getBitmap(it.cacheKey) }
    }

    fun onPageChanged(page: Int) {
        val state = _uiState.value
        if (page == state.currentIndex || page !in state.items.indices) return
        _uiState.value = state.copy(currentIndex = page, currentBitmap = null, currentVideoUri = null)
        _currentMetadata.value = null
        MediaCache.updateNavigationPriorities(page, state.items.map { it.cacheKey })
        loadCurrent()
    }

    /** Loads the current page: a gallery image into the cache, a video's playable URI. */
    private fun loadCurrent() {
        val state = _uiState.value
        val item = state.currentItem ?: return
        val context = context ?: return
        if (state.mode == ViewerMode.SINGLE) return
        loadJob?.cancel()
        _uiState.update { it.copy(isLoading = true) }
        loadJob = viewModelScope.launch {
            val key = item.cacheKey
            if (item.isVideo) {
                val uri = MediaCache.fetchVideoUri(key, item.subfolder, item.type, context)
                _uiState.update { it.copy(currentVideoUri = uri, isLoading = false) }
            } else {
                val bitmap = MediaCache.fetchImage(key, item.subfolder, item.type)
                _uiState.update { it.copy(currentBitmap = bitmap, isLoading = false) }
            }
        }
    }

    fun toggleUiVisibility() = _uiState.update { it.copy(isUiVisible = !it.isUiVisible) }

    fun setUiVisible(visible: Boolean) = _uiState.update { it.copy(isUiVisible = visible) }

    /** Reads the generation details embedded in the current file. */
    fun loadMetadata() {
        val state = _uiState.value
        val item = state.currentItem ?: return
        viewModelScope.launch {
            _isLoadingMetadata.value = true
            val uri = state.currentVideoUri
            val context = context
            _currentMetadata.value = if (item.filename.isEmpty() && uri != null && context != null) {
                GenerationMetadataLoader.fromVideo(context, uri)
            } else {
                GenerationMetadataLoader.fromServerFile(item.filename, item.subfolder, item.type, item.isVideo)
            }
            _isLoadingMetadata.value = false
        }
    }

    // ===== Deletion with undo =====

    /** Hides the current item's job and offers undo; closes when nothing is left. */
    fun deleteCurrentItem() {
        val state = _uiState.value
        if (state.mode != ViewerMode.GALLERY) return
        val promptId = state.currentItem?.promptId ?: return
        val id = nextDeletionId++
        pendingDeletions[id] = promptId
        val count = state.items.count { it.promptId == promptId }
        val firstRemoved = state.items.indexOfFirst { it.promptId == promptId }
        showItems(firstRemoved)
        viewModelScope.launch {
            _events.send(MediaViewerEvent.DeletionPending(id, count))
            if (_uiState.value.items.isEmpty()) _events.send(MediaViewerEvent.Close)
        }
    }

    fun undoDeletion(id: Long) {
        val promptId = pendingDeletions.remove(id) ?: return
        val index = allItems.filter { it.promptId !in pendingDeletions.values }.indexOfFirst { it.promptId == promptId }
        showItems(index)
    }

    /** Deletes the job from the server's history; if that fails it shows again. */
    fun commitDeletion(id: Long) {
        val promptId = pendingDeletions[id] ?: return
        val client = ConnectionManager.clientOrNull
            ?: return undoDeletion(id).also { _events.trySend(MediaViewerEvent.ShowMessage(R.string.error_history_item_delete)) }
        client.deleteHistory(listOf(promptId)) { success ->
            viewModelScope.launch {
                if (success) {
                    pendingDeletions.remove(id)
                    allItems = allItems.filter { it.promptId != promptId }
                    GalleryViewModel.deletedPromptIds.emit(setOf(promptId))
                } else {
                    undoDeletion(id)
                    _events.send(MediaViewerEvent.ShowMessage(R.string.error_history_item_delete))
                }
            }
        }
    }

    /** Shows [allItems] less the pending deletions, at [index] (clamped). */
    private fun showItems(index: Int) {
        val hidden = pendingDeletions.values.toSet()
        val items = allItems.filter { it.promptId !in hidden }
        val current = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        _uiState.update { it.copy(items = items, currentIndex = current, currentBitmap = null, currentVideoUri = null) }
        if (_isOpen.value) loadCurrent()
    }

    // ===== Save, share, use as source =====

    fun saveCurrentItem() {
        val item = _uiState.value.currentItem ?: return
        val context = context ?: return
        viewModelScope.launch {
            val saved = if (item.isVideo) {
                videoUri(item)?.let { MediaExport.saveVideo(context, it) } == true
            } else {
                image(item)?.let { MediaExport.saveImage(context, it) } == true
            }
            _events.send(
                MediaViewerEvent.ShowMessage(
                    when {
                        !saved -> if (item.isVideo) R.string.error_save_video else R.string.error_save_image
                        item.isVideo -> R.string.msg_video_saved_to_gallery
                        else -> R.string.msg_image_saved_to_gallery
                    },
                ),
            )
        }
    }

    fun shareCurrentItem() {
        val item = _uiState.value.currentItem ?: return
        val context = context ?: return
        viewModelScope.launch {
            val kind = if (item.isVideo) MediaExport.Kind.VIDEO else MediaExport.Kind.IMAGE
            val uri = if (item.isVideo) {
                videoUri(item)?.let { MediaExport.shareFile(context, it) }
            } else {
                image(item)?.let { MediaExport.shareFile(context, it) }
            }
            if (uri == null) {
                _events.send(MediaViewerEvent.ShowMessage(if (item.isVideo) R.string.error_share_video else R.string.error_share_image))
                return@launch
            }
            val title = context.getString(if (item.isVideo) R.string.share_video else R.string.share_image)
            _events.send(MediaViewerEvent.ShareIntent(MediaExport.shareChooser(listOf(uri), kind.mimeType, title)))
        }
    }

    /**
     * The current item as a source: the image; for a video its frame on screen ([currentFrame])
     * or its bytes. Null (with a message) when it can't be read.
     */
    suspend fun loadSourceMedia(context: Context, item: MediaViewerItem, currentFrame: Boolean): SourceMedia? {
        val media = when {
            !item.isVideo -> image(item)?.let { SourceMedia.Image(it) }
            currentFrame -> videoUri(item)?.let { frameAt(context, it, SharedVideoPlayer.positionMs()) }?.let { SourceMedia.Image(it) }
            else -> videoUri(item)?.let { readShownVideo(context, it) }
        }
        if (media == null) {
            _events.send(
                MediaViewerEvent.ShowMessage(
                    when {
                        !item.isVideo -> R.string.error_failed_load_image
                        currentFrame -> R.string.error_frame_unreadable
                        else -> R.string.error_source_video_unreadable
                    },
                ),
            )
        }
        return media
    }

    private suspend fun image(item: MediaViewerItem): Bitmap? =
        if (item == _uiState.value.currentItem && _uiState.value.currentBitmap != null) {
            _uiState.value.currentBitmap
        } else {
            MediaCache.fetchImage(item.cacheKey, item.subfolder, item.type)
        }

    private suspend fun videoUri(item: MediaViewerItem): Uri? {
        val context = context ?: return null
        return _uiState.value.currentVideoUri.takeIf { item == _uiState.value.currentItem }
            ?: MediaCache.fetchVideoUri(item.cacheKey, item.subfolder, item.type, context)
    }

    private suspend fun frameAt(context: Context, uri: Uri, positionMs: Long): Bitmap? = withContext(Dispatchers.IO) {
        VideoFrames.retrieve({ InMemoryVideo.setDataSource(it, context, uri) }) {
            it.getFrameAtTime(positionMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
        }
    }
}
