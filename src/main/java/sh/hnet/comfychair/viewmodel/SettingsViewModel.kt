/*
 * Holds the settings pages' state: one state flow per app setting, a ServerSettingsUiState for the
 * server page, and a shared event flow that reports outcomes. Each app setter writes AppSettings
 * before its flow. Longer actions run in viewModelScope; the server actions raise a busy flag in
 * serverSettingsState around their server call and then report the result as ShowToast. Live
 * preview, backup creation, restore and defaults are handed to suspending functions that receive
 * this view model, which is why some flows and helpers are internal. The resource auto-refresh
 * loop runs until stopResourceAutoRefresh, which onCleared also calls.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.cache.deleteFiles
import sh.hnet.comfychair.cache.loadDiskMediaFiles
import sh.hnet.comfychair.cache.prepareForStorageMode
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.BackupManager
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.util.DebugLogger

/**
 * State and actions of the settings pages. The app settings are read from [AppSettings] by
 * [reloadAppSettings] (the host calls it once with the view model's creation); each setter
 * persists first, then updates its flow.
 *
 * [events] is a broadcast flow: [SettingsEventsHost][sh.hnet.comfychair.ui.screens.settings.SettingsEventsHost]
 * shows toasts and the restore dialog, and the host activity handles navigation, restart and
 * media-state events.
 */
class SettingsViewModel : ViewModel() {

    /**
     * These defaults hold only until reloadAppSettings reads the stored values.
     */
    private val _isAutoConnectEnabled = MutableStateFlow(true)
    val isAutoConnectEnabled: StateFlow<Boolean> = _isAutoConnectEnabled.asStateFlow()

    private val _isOfflineMode = MutableStateFlow(false)
    val isOfflineMode: StateFlow<Boolean> = _isOfflineMode.asStateFlow()

    private val _mediaStorageMode = MutableStateFlow(MediaStorageMode.MEMORY_ONLY)
    val mediaStorageMode: StateFlow<MediaStorageMode> = _mediaStorageMode.asStateFlow()

    /**
     * Internal, unlike its neighbours, so code in the same module can write it;
     * setLivePreviewEnabled hands this view model to such code.
     */
    internal val _isLivePreviewEnabled = MutableStateFlow(true)
    val isLivePreviewEnabled: StateFlow<Boolean> = _isLivePreviewEnabled.asStateFlow()

    private val _isPromptSpellCheckEnabled = MutableStateFlow(true)
    val isPromptSpellCheckEnabled: StateFlow<Boolean> = _isPromptSpellCheckEnabled.asStateFlow()

    /**
     * Starts from the logger's current state, which reloadAppSettings uses as its default point of
     * comparison.
     */
    private val _isDebugLoggingEnabled = MutableStateFlow(DebugLogger.isEnabled)
    val isDebugLoggingEnabled: StateFlow<Boolean> = _isDebugLoggingEnabled.asStateFlow()

    private val _edgeRouterId = MutableStateFlow(AppSettings.DEFAULT_EDGE_ROUTER)
    val edgeRouterId: StateFlow<String> = _edgeRouterId.asStateFlow()

    private val _serverSettingsState = MutableStateFlow(ServerSettingsUiState())
    val serverSettingsState: StateFlow<ServerSettingsUiState> = _serverSettingsState.asStateFlow()

    /**
     * No replay or buffer: emit suspends until every collector has the event, and an event sent
     * with no collector is dropped, which is why every emit runs inside a launched coroutine.
     */
    internal val _events = MutableSharedFlow<SettingsEvent>()
    val events: SharedFlow<SettingsEvent> = _events.asSharedFlow()

    /**
     * Holds at most one refresh loop; startResourceAutoRefresh replaces it and
     * stopResourceAutoRefresh clears it.
     */
    private var autoRefreshJob: Job? = null

    /**
     * Reads every app setting into its flow. Debug logging follows the stored flag when it
     * differs from [wasDebugLoggingEnabled] (e.g. after a restore).
     */
    internal fun reloadAppSettings(context: Context, wasDebugLoggingEnabled: Boolean = _isDebugLoggingEnabled.value) {
        _isAutoConnectEnabled.value = AppSettings.isAutoConnectEnabled(context)
        _isOfflineMode.value = AppSettings.isOfflineMode(context)
        _mediaStorageMode.value = AppSettings.getMediaStorageMode(context)
        _isLivePreviewEnabled.value = AppSettings.isLivePreviewEnabled(context)
        _isPromptSpellCheckEnabled.value = AppSettings.isPromptSpellCheckEnabled(context)
        _edgeRouterId.value = AppSettings.getEdgeRouterId(context)
        val debugLogging = AppSettings.isDebugLoggingEnabled(context)
        _isDebugLoggingEnabled.value = debugLogging
        // The logger is switched only on a change; e.g. a restore that stores true while the
        // logger was off turns it on, and equal values leave it alone.
        if (debugLogging != wasDebugLoggingEnabled) DebugLogger.setEnabled(debugLogging)
    }

    private fun toast(messageResId: Int) {
        // Launched because emit on the unbuffered flow suspends.
        viewModelScope.launch { _events.emit(SettingsEvent.ShowToast(messageResId)) }
    }

    // --- App settings ---

    fun setAutoConnectEnabled(context: Context, enabled: Boolean) {
        AppSettings.setAutoConnectEnabled(context, enabled)
        _isAutoConnectEnabled.value = enabled
    }

    fun setOfflineMode(context: Context, enabled: Boolean) {
        AppSettings.setOfflineMode(context, enabled)
        _isOfflineMode.value = enabled
    }

    fun setLivePreviewEnabled(context: Context, enabled: Boolean) {
        // Delegates to the suspending overload that takes this view model.
        viewModelScope.launch { setLivePreviewEnabled(context, enabled, this@SettingsViewModel) }
    }

    fun setPromptSpellCheckEnabled(context: Context, enabled: Boolean) {
        AppSettings.setPromptSpellCheckEnabled(context, enabled)
        _isPromptSpellCheckEnabled.value = enabled
    }

    fun setEdgeRouterId(context: Context, id: String) {
        AppSettings.setEdgeRouterId(context, id)
        _edgeRouterId.value = id
    }

    fun setDebugLoggingEnabled(context: Context, enabled: Boolean) {
        AppSettings.setDebugLoggingEnabled(context, enabled)
        DebugLogger.setEnabled(enabled)
        _isDebugLoggingEnabled.value = enabled
    }

    fun setMediaStorageMode(context: Context, mode: MediaStorageMode) {
        viewModelScope.launch {
            // MediaStorageChanged is sent only when the mode actually changed.
            if (applyMediaStorageMode(context, mode)) _events.emit(SettingsEvent.MediaStorageChanged)
        }
    }

    /** Stores [mode] and brings the stored media in line with it; false when it was already set. */
    internal suspend fun applyMediaStorageMode(context: Context, mode: MediaStorageMode): Boolean {
        // Choosing the current mode again skips the storage write and the media preparation.
        if (mode == _mediaStorageMode.value) return false
        AppSettings.setMediaStorageMode(context, mode)
        _mediaStorageMode.value = mode
        // The setting and flow are written before the stored media is brought in line with the
        // mode.
        prepareForStorageMode(mode, context.applicationContext)
        // The session's server data is kept for offline use from now on (written by the reload).
        if (mode == MediaStorageMode.DEVICE) ConnectionManager.reloadServerData()
        return true
    }

    /** Whether images or videos are kept in files. */
    fun hasStoredMedia(context: Context): Boolean = MediaStateHolder.diskMediaFiles(context).isNotEmpty()

    // --- Server page ---

    fun loadSystemStats() {
        viewModelScope.launch {
            // Host and port are shown at once, before the stats request finishes.
            _serverSettingsState.update {
                it.copy(hostname = ConnectionManager.hostname, port = ConnectionManager.port, isLoadingStats = true)
            }
            val stats = readSystemStats()
            // A failed read keeps the previous stats instead of clearing them.
            _serverSettingsState.update { it.copy(systemStats = stats ?: it.systemStats, isLoadingStats = false) }
        }
    }

    private suspend fun readSystemStats(): SystemStats? {
        // Gives null when there is no client, when the fetch fails or when parsing throws.
        val client = ConnectionManager.clientOrNull ?: return null
        val json = fetchSystemStats(client) ?: return null
        return runCatching { parseSystemStats(json) }.getOrNull()
    }

    private fun parseSystemStats(json: JSONObject): SystemStats {
        // getJSONObject throws when "system" is missing, and readSystemStats turns that into null.
        val system = json.getJSONObject("system")
        // Without a "devices" array the GPU list is empty; the range below is then empty too, so
        // the !! is only reached when the array exists.
        val devices = json.optJSONArray("devices")
        return SystemStats(
            os = system.optString("os"),
            comfyuiVersion = system.optString("comfyui_version"),
            pythonVersion = system.optString("python_version"),
            pytorchVersion = system.optString("pytorch_version"),
            ramTotalGB = system.optDouble("ram_total", 0.0) / BYTES_PER_GB,
            ramFreeGB = system.optDouble("ram_free", 0.0) / BYTES_PER_GB,
            gpus = (0 until (devices?.length() ?: 0)).map { i ->
                val device = devices!!.getJSONObject(i)
                GpuInfo(
                    name = device.optString("name"),
                    vramTotalGB = device.optDouble("vram_total", 0.0) / BYTES_PER_GB,
                    vramFreeGB = device.optDouble("vram_free", 0.0) / BYTES_PER_GB,
                )
            },
        )
    }

    /** Reloads the usage meters every few seconds until [stopResourceAutoRefresh]. */
    fun startResourceAutoRefresh() {
        // Cancelling first means repeated starts never run two loops.
        autoRefreshJob?.cancel()
        autoRefreshJob = viewModelScope.launch {
            while (true) {
                // The loop waits before each read, so its first read comes after AUTO_REFRESH_MS;
                // loadSystemStats provides the first values.
                delay(AUTO_REFRESH_MS)
                // A failed read is skipped and the meters keep their last values.
                readSystemStats()?.let { stats -> _serverSettingsState.update { it.copy(systemStats = stats) } }
            }
        }
    }

    fun stopResourceAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    /** POST /free: unloads the models, and with [unloadModels] false also frees cached memory. */
    fun freeServerMemory(unloadModels: Boolean) {
        // Without a client it only shows the error toast; toast returns Unit, which lets it serve
        // as the return value.
        val client = ConnectionManager.clientOrNull ?: return toast(R.string.error_free_memory)
        viewModelScope.launch {
            _serverSettingsState.update { it.copy(isFreeingMemory = true) }
            // Calls the suspending overload that takes the client, not this method.
            val success = freeServerMemory(client, unloadModelsOnly = unloadModels)
            _serverSettingsState.update { it.copy(isFreeingMemory = false) }
            _events.emit(
                SettingsEvent.ShowToast(
                    when {
                        !success -> R.string.error_free_memory
                        // Picks the message: a failure wins over the mode, e.g. success with
                        // unloadModels true shows the models-unloaded message.
                        unloadModels -> R.string.msg_models_unloaded
                        else -> R.string.msg_memory_freed
                    }
                )
            )
            // After a success the meters are read again, so they show the freed memory.
            if (success) readSystemStats()?.let { stats -> _serverSettingsState.update { it.copy(systemStats = stats) } }
        }
    }

    /** Reads the server's node types and model lists again. */
    fun refreshServerData() {
        if (ConnectionManager.clientOrNull == null) return toast(R.string.error_models_refresh)
        viewModelScope.launch {
            _serverSettingsState.update { it.copy(isRefreshingModels = true) }
            ConnectionManager.reloadServerData()
            // Waits up to REFRESH_TIMEOUT_MS for the first cache value that passes the filter; on
            // timeout the result is null, which shows the error toast.
            val cache = withTimeoutOrNull(REFRESH_TIMEOUT_MS) {
                SettingsViewModelRefreshServerDataFilter(ConnectionManager.modelCache).first()
            }
            _serverSettingsState.update { it.copy(isRefreshingModels = false) }
            _events.emit(
                SettingsEvent.ShowToast(
                    if (cache?.isLoaded == true) R.string.msg_models_refreshed_success else R.string.error_models_refresh
                )
            )
        }
    }

    /** POST /history {"clear": true}. */
    fun clearHistory() {
        val client = ConnectionManager.clientOrNull ?: return toast(R.string.error_history_clear)
        viewModelScope.launch {
            _serverSettingsState.update { it.copy(isClearingHistory = true) }
            // Bridges the callback into the coroutine, resuming with the callback's result.
            val success = suspendCoroutine { cont -> client.clearHistory { cont.resume(it) } }
            _serverSettingsState.update { it.copy(isClearingHistory = false) }
            _events.emit(
                SettingsEvent.ShowToast(if (success) R.string.msg_history_cleared_success else R.string.error_history_clear)
            )
        }
    }

    // --- Data pages ---

    fun createBackup(context: Context, uri: Uri) {
        viewModelScope.launch { runCreateBackup(context, uri) }
    }

    internal fun createBackupResult(context: Context): Result<String> =
        runCatching { BackupManager(context).createBackup() }

    /** Writes [backup] to [uri]; false when the document can't be written. */
    internal fun writeBackupSuccess(context: Context, uri: Uri, backup: String): Boolean = try {
        // Mode "wt" truncates the document before writing; a null stream gives false.
        context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(backup.toByteArray(Charsets.UTF_8)) } != null
    } catch (e: Exception) {
        // Only the exception's class name is logged.
        DebugLogger.e(TAG, "Writing the backup failed: ${e.javaClass.simpleName}")
        false
    }

    /** Asks for confirmation before [restoreBackup]. */
    fun startRestore(uri: Uri) {
        viewModelScope.launch { _events.emit(SettingsEvent.ShowRestoreDialog(uri)) }
    }

    fun restoreBackup(context: Context, uri: Uri) {
        // Read before launching, so the restore compares against the logger state from before any
        // restored settings are loaded.
        val wasDebugLoggingEnabled = _isDebugLoggingEnabled.value
        viewModelScope.launch { restoreBackup(context, uri, this@SettingsViewModel, wasDebugLoggingEnabled) }
    }

    /** Empties the media caches and deletes the stored media files. */
    fun clearCache(context: Context) {
        viewModelScope.launch {
            MediaCache.clearAll()
            MediaStateHolder.clearAll()
            // Memory caches are cleared first; the file deletion runs on the IO dispatcher.
            withContext(Dispatchers.IO) { deleteFiles(loadDiskMediaFiles(context)) }
            _events.emit(SettingsEvent.ShowToast(R.string.msg_cache_cleared_success))
            // The toast is sent before MediaCleared, and each emit waits for the collectors.
            _events.emit(SettingsEvent.MediaCleared)
        }
    }

    /** Clears the connected server's prompts and the whole prompt library. */
    fun resetPromptsAndLibrary(context: Context) {
        // Without a connected server nothing happens and no toast is shown.
        val serverId = ConnectionManager.currentServerId ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { clearPromptsAndLibrary(serverId, context) }
            _events.emit(SettingsEvent.ShowToast(R.string.msg_reset_prompts_and_library_success))
            _events.emit(SettingsEvent.SavedStateChanged)
        }
    }

    fun restoreDefaults(context: Context) {
        viewModelScope.launch { restoreDefaults(context, this@SettingsViewModel) }
    }

    override fun onCleared() {
        // Also clears the job reference; the loop would end with viewModelScope in any case.
        stopResourceAutoRefresh()
    }

    private companion object {
        const val TAG = "SettingsViewModel"
        /**
         * Turns byte counts into gigabytes, e.g. 17179869184 / 1073741824 = 16.0.
         */
        const val BYTES_PER_GB = 1024.0 * 1024.0 * 1024.0
        /**
         * Interval of the resource auto-refresh loop.
         */
        const val AUTO_REFRESH_MS = 5_000L
        /**
         * Upper bound for waiting on reloaded server data in refreshServerData.
         */
        const val REFRESH_TIMEOUT_MS = 30_000L
    }
}
