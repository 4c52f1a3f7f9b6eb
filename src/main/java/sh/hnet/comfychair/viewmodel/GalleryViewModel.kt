/*
 * Shows the server's history as a grid of files that can be selected, deleted with undo, saved and
 * shared. fetchHistory asks the live client, or reads the kept JSON copy when offline, and
 * parseHistory flattens the result into GalleryItems. setItems is the single place that hides jobs
 * with pending deletions and trims the selection to what is still shown. allItems keeps the full
 * parsed list, so an undo or a failed deletion can show hidden jobs again without fetching
 * anything. Deletions are keyed by an increasing id, and nothing leaves the server until
 * commitDeletion runs for that id.
 */
package sh.hnet.comfychair.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import org.json.JSONObject
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaCacheKey
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.GenerationOutputs
import sh.hnet.comfychair.util.MediaExport

/** One file of a finished job in the server's history; [index] is its position among the job's outputs. */
data class GalleryItem(
    val promptId: String,
    val filename: String,
    val subfolder: String,
    val type: String,
    val index: Int,
    private val video: Boolean,
) {
    fun isVideo(): Boolean = video

    /**
     * Selection keys and cache lookups both come from this pair of prompt id and filename.
     */
    fun toCacheKey(): MediaCacheKey = MediaCacheKey(promptId, filename)
}

/** The gallery: its items (newest job first) and the selection, keyed by [MediaCacheKey.keyString]. */
data class GalleryUiState(
    val items: List<GalleryItem> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val selectedItems: Set<String> = emptySet(),
    val selecting: Boolean = false,
) {
    /** Selection mode stands also with nothing selected (the toolbar's actions are then disabled). */
    fun isSelectionMode(): Boolean = selecting
}

/**
 * VideosSaved carries the number of files saved; SaveFailed is sent when any selected file was not
 * saved.
 */
sealed class GalleryEvent {
    data class VideosSaved(val count: Int) : GalleryEvent()
    data object SaveFailed : GalleryEvent()
}

/**
 * The server's history as a gallery. Deleting hides whole jobs at once; the server forgets them
 * only when [commitDeletion] runs (the screen's undo snackbar ends). In [MediaStorageMode.DEVICE]
 * the history list is kept beside the media disk cache, so that it can be browsed offline.
 */
class GalleryViewModel(application: Application) : AndroidViewModel(application) {
    /** A deletion waiting for its undo time to end. */
    data class PendingDeletion(val id: Long, val itemCount: Int)

    /**
     * Read through getApplication on every use, so the view model never holds an Activity context.
     */
    private val context: Context get() = getApplication()

    private val _uiState = MutableStateFlow(GalleryUiState())
    val uiState: StateFlow<GalleryUiState> = _uiState.asStateFlow()

    /**
     * BUFFERED lets send return without waiting while no screen collects; receiveAsFlow hands each
     * event to one collector only.
     */
    private val _events = Channel<GalleryEvent>(Channel.BUFFERED)
    val events: Flow<GalleryEvent> = _events.receiveAsFlow()

    /**
     * Holds only the newest deletion, the one the snackbar offers to undo; older ones wait in
     * pendingDeletions.
     */
    private val _undoableDeletion = MutableStateFlow<PendingDeletion?>(null)
    val undoableDeletion: StateFlow<PendingDeletion?> = _undoableDeletion.asStateFlow()

    /** Every item of the last loaded history, hidden ones included. */
    private var allItems = emptyList<GalleryItem>()
    /**
     * Maps a deletion id to the prompt ids it hides; the LinkedHashMap makes commitPendingDeletion
     * commit them in the order they were made.
     */
    private val pendingDeletions = LinkedHashMap<Long, Set<String>>()
    private var nextDeletionId = 1L
    private var initialized = false

    /**
     * setItems also replaces allItems, so these jobs do not come back on a later undo or a failed
     * commit.
     */
    init {
        // Jobs deleted from the media viewer leave the gallery too.
        viewModelScope.launch { deletedPromptIds.collect { ids -> setItems(allItems.filter { it.promptId !in ids }) } }
    }

    /** First showing: without a client (offline) the kept list is all there is to load. */
    fun initialize() {
        // Calls after the first do nothing; while a client exists, nothing is loaded here.
        if (initialized) return
        initialized = true
        if (ConnectionManager.clientOrNull == null) loadGallery()
    }

    /**
     * loadGallery and manualRefresh differ only in which flag they raise first; load clears both
     * when it is done.
     */
    fun loadGallery() = load { _uiState.update { it.copy(isLoading = true) } }

    fun manualRefresh() = load { _uiState.update { it.copy(isRefreshing = true) } }

    private fun load(start: () -> Unit) {
        start()
        viewModelScope.launch {
            // A null history (a failed fetch, or no kept copy) leaves the shown items unchanged,
            // and only the flags reset.
            val history = fetchHistory()
            if (history != null) setItems(parseHistory(history))
            _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
        }
    }

    /** The server's history (kept on the device in DEVICE mode), or the kept copy without a client. */
    private suspend fun fetchHistory(): JSONObject? {
        val file = offlineListFile()
        val client = ConnectionManager.clientOrNull
            ?: return withContext(Dispatchers.IO) { file?.takeIf { it.isFile }?.let { runCatching { JSONObject(it.readText()) }.getOrNull() } }
        val history = client.awaitHistory() ?: return null
        // Each fresh history overwrites the kept copy; a failed write is only logged and the
        // history is still returned.
        if (file != null) withContext(Dispatchers.IO) {
            runCatching { file.parentFile?.mkdirs(); file.writeText(history.toString()) }
                .onFailure { DebugLogger.w(TAG, "Keeping the gallery list failed") }
        }
        return history
    }

    private fun offlineListFile(): File? {
        // A list is kept only when a server is current and the storage mode is DEVICE.
        val serverId = ConnectionManager.currentServerId ?: return null
        if (AppSettings.getMediaStorageMode(context) != MediaStorageMode.DEVICE) return null
        return MediaCache.galleryListFile(context, serverId)
    }

    private fun setItems(items: List<GalleryItem>) {
        allItems = items
        // Every pending deletion hides its jobs, not only the newest one. Example: with jobs A, B
        // and C and pending {1: {A}, 2: {C}}, only B is shown.
        val hidden = pendingDeletions.values.flatten().toSet()
        val shown = items.filter { it.promptId !in hidden }
        val keys = shown.mapTo(HashSet()) { it.toCacheKey().keyString }
        // The selection is cut to the shown keys, so hidden or vanished files never stay selected.
        _uiState.update { it.copy(items = shown, selectedItems = it.selectedItems.intersect(keys)) }
    }

    /**
     * The grid's queued prefetches are dropped while the gallery is away.
     */
    fun onGalleryScreenPaused() {
        // The grid's prefetches are of no use while the gallery is away.
        MediaCache.prefetchQueue.clear()
    }

    // ===== Selection =====

    fun enterSelectionMode(initialKey: String? = null) =
        _uiState.update { it.copy(selecting = true, selectedItems = setOfNotNull(initialKey)) }

    fun toggleSelection(key: String) = _uiState.update {
        it.copy(selectedItems = if (key in it.selectedItems) it.selectedItems - key else it.selectedItems + key)
    }

    /**
     * Selects only the shown items; hidden jobs are not in state.items.
     */
    fun selectAll() = _uiState.update { state -> state.copy(selectedItems = state.items.mapTo(HashSet()) { it.toCacheKey().keyString }) }

    /**
     * Leaves selection mode and empties the selection together.
     */
    fun clearSelection() = _uiState.update { it.copy(selecting = false, selectedItems = emptySet()) }

    /**
     * Resolves the selected keys against the shown items in grid order; keys whose file is no
     * longer shown are skipped.
     */
    private fun selectedItems(): List<GalleryItem> = _uiState.value.let { state ->
        state.items.filter { it.toCacheKey().keyString in state.selectedItems }
    }

    /** True when deleting the selected files' jobs also removes files that are not selected. */
    fun selectionDeletesOtherResults(): Boolean {
        val selected = selectedItems()
        val promptIds = selected.mapTo(HashSet()) { it.promptId }
        // Example: job A has files a0 and a1, and only a0 is selected; A has 2 files, which is
        // more than the 1 selected, so the result is true.
        return _uiState.value.items.count { it.promptId in promptIds } > selected.size
    }

    // ===== Deletion with undo =====

    fun deleteSelected() {
        // Deleting works on whole jobs, so selecting one file takes every file of its job.
        val promptIds = selectedItems().mapTo(HashSet()) { it.promptId }
        if (promptIds.isEmpty()) return
        // The count is taken from the shown items before they are hidden, so the snackbar counts
        // every file that disappears.
        val count = _uiState.value.items.count { it.promptId in promptIds }
        val id = nextDeletionId++
        pendingDeletions[id] = promptIds
        clearSelection()
        // Re-applies hiding with the new pending set added.
        setItems(allItems)
        _undoableDeletion.value = PendingDeletion(id, count)
    }

    fun undoDeletion(id: Long) {
        // Unknown or already committed ids are ignored, and the snackbar state is cleared only if
        // it still shows this id.
        if (pendingDeletions.remove(id) == null) return
        if (_undoableDeletion.value?.id == id) _undoableDeletion.value = null
        setItems(allItems)
    }

    /** Deletes the jobs from the server's history; if that fails they show again. */
    fun commitDeletion(id: Long) {
        // An id that was already committed or undone is ignored. Until the server answers, the
        // entry stays pending, so its jobs stay hidden.
        val promptIds = pendingDeletions[id] ?: return
        if (_undoableDeletion.value?.id == id) _undoableDeletion.value = null
        val client = ConnectionManager.clientOrNull
        // Offline, the deletion cannot reach the server, so it is undone and the jobs show again.
        if (client == null) return undoDeletion(id)
        client.deleteHistory(promptIds.toList()) { success ->
            viewModelScope.launch {
                // Runs in viewModelScope so that the map and the list change on the main thread,
                // like the other callers.
                pendingDeletions.remove(id)
                // On success the jobs leave allItems for good; on failure, setItems with the
                // unchanged list shows them again.
                setItems(if (success) allItems.filter { it.promptId !in promptIds } else allItems)
                if (!success) DebugLogger.w(TAG, "Deleting ${promptIds.size} jobs from the history failed")
            }
        }
    }

    /**
     * Copies the keys first, because commitDeletion can remove entries through undoDeletion while
     * the loop runs.
     */
    fun commitPendingDeletion() = pendingDeletions.keys.toList().forEach(::commitDeletion)

    // ===== Save and share =====

    fun saveSelectedToGallery(context: Context) {
        val items = selectedItems()
        viewModelScope.launch {
            // Counts files that were both fetched and saved; a null fetch counts as a miss.
            // Example: 3 selected and 2 saved gives SaveFailed, while an empty selection gives
            // VideosSaved(0).
            val saved = items.count { item ->
                val key = item.toCacheKey()
                if (item.isVideo()) {
                    MediaCache.fetchVideoBytes(key, item.subfolder, item.type)?.let { MediaExport.saveVideo(context, it) } == true
                } else {
                    MediaCache.fetchImage(key, item.subfolder, item.type)?.let { MediaExport.saveImage(context, it) } == true
                }
            }
            _events.send(if (saved == items.size) GalleryEvent.VideosSaved(saved) else GalleryEvent.SaveFailed)
        }
    }

    fun shareSelected(context: Context) {
        val items = selectedItems()
        viewModelScope.launch {
            // Files that fail to fetch or share are dropped, so the share can hold fewer files
            // than were selected.
            val uris = items.mapNotNull { item ->
                val key = item.toCacheKey()
                if (item.isVideo()) {
                    MediaCache.fetchVideoBytes(key, item.subfolder, item.type)?.let { MediaExport.shareFile(context, it) }
                } else {
                    MediaCache.fetchImage(key, item.subfolder, item.type)?.let { MediaExport.shareFile(context, it) }
                }
            }
            val mimeType = when {
                items.all { it.isVideo() } -> MediaExport.Kind.VIDEO.mimeType
                items.none { it.isVideo() } -> MediaExport.Kind.IMAGE.mimeType
                else -> "*/*"
            }
            MediaExport.startShare(context, uris, mimeType, context.getString(R.string.button_share))
        }
    }

    /**
     * deletedPromptIds has no replay, so sets emitted while no gallery collects are lost. In
     * parseHistory, entries without a numeric first prompt element sort as 0.0, which is last.
     */
    companion object {
        private const val TAG = "Gallery"

        /** Jobs the media viewer deleted from the history. */
        internal val deletedPromptIds = MutableSharedFlow<Set<String>>(extraBufferCapacity = 16)

        /** The files of every finished job, newest job first (by queue number), each job's in output order. */
        fun parseHistory(history: JSONObject): List<GalleryItem> =
            history.keys().asSequence()
                .mapNotNull { id -> history.optJSONObject(id)?.let { id to it } }
                .sortedByDescending { (_, entry) -> entry.optJSONArray("prompt")?.optDouble(0)?.takeIf { !it.isNaN() } ?: 0.0 }
                .flatMap { (id, entry) ->
                    GenerationOutputs.parse(entry.optJSONObject("outputs"), id).mapIndexed { i, output ->
                        GalleryItem(id, output.filename, output.subfolder, output.type, i, output.isVideo)
                    }
                }.toList()
    }
}

/** The whole history, or null when it could not be read. */
private suspend fun ComfyUIClient.awaitHistory(): JSONObject? =
    suspendCancellableCoroutine { continuation -> fetchAllHistory { continuation.resume(it) } }
