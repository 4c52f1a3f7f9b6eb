/*
 * Holds one process-wide server session and drives its lifecycle. connect replaces any earlier
 * session, creates the client, and opens the WebSocket and loads /object_info side by side.
 * disconnect bumps the session counter, so every pending callback and listener of the old session
 * drops its work. Socket callbacks update the state flow and feed parsed messages to the shared
 * flow. On a loss they either schedule a backoff reopen or end in Failed and raise the alert.
 * loadFromOfflineCache fills the same registry and model cache from a saved file, without a
 * client.
 */
package sh.hnet.comfychair.connection

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.workflow.NodeTypeRegistry

/**
 * The session with the connected server: its client, its WebSocket (kept alive with a ping
 * every 30 s and reopened after a drop, with growing delays), the node types and model lists of
 * /object_info (also kept per server on the device for offline use), and the connection alert.
 *
 * Each connect starts a new session id; callbacks of an older session are ignored.
 * Further members:
 * - `messages: SharedFlow<WebSocketMessage>`: the WebSocket's messages in arrival order.
 * - `connectionAlert: StateFlow<ConnectionAlert?>` (shown by the host activity), `isReconnecting: StateFlow<Boolean>`,
 *   `retryConnection(context)` (the alert's Reconnect), `clearConnectionAlert()`.
 * - `reloadServerData()`: reads /object_info again (model cache goes loading, then loaded).
 * - `logout()`: sets the user-initiated-logout flag and disconnects.
 */
object ConnectionManager {

    private const val TAG = "Connection"
    /**
     * Consecutive network losses retried before giving up; onOpen and ensureConnection reset the
     * count.
     */
    private const val MAX_RECONNECT_ATTEMPTS = 5
    /**
     * Directory under the app's internal files dir holding one serverId.json per server.
     */
    private const val OFFLINE_CACHE_DIR = "offline_cache"

    /** What the connection alert shows: the failure, and whether going offline is possible. */
    data class ConnectionAlert(val failure: ConnectionFailure, val hasOfflineCache: Boolean)

    /**
     * Lives for the whole process; the SupervisorJob keeps one failing keepalive or reconnect job
     * from cancelling the others, and disconnect cancels those jobs, not the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Incremented by both connect and disconnect; listeners and callbacks capture its value and do
     * nothing once it has moved on.
     */
    private val session = AtomicLong(0)
    /**
     * The application context of the last connect or offline load; disconnect leaves it set, so
     * alerts and the offline cache can still use it.
     */
    private var appContext: Context? = null
    private var keepaliveJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * Grows by one with every applied /object_info and is not reset by disconnect, so each
     * registry gets a number no earlier one had in this process.
     */
    private var registryVersion = 0

    /**
     * Null whenever there is no live session, including a server opened from its offline cache,
     * which makes isSessionValid false there.
     */
    @Volatile
    internal var _client: ComfyUIClient? = null
    val clientOrNull: ComfyUIClient? get() = _client

    @Volatile
    var currentServerId: String? = null
        private set
    @Volatile
    var hostname: String = ""
        private set
    @Volatile
    var port: Int = 0
        private set

    internal val _webSocketState = MutableStateFlow<WebSocketState>(WebSocketState.Disconnected)
    val webSocketState: StateFlow<WebSocketState> = _webSocketState.asStateFlow()

    internal val _isReconnecting = MutableStateFlow(false)
    val isReconnecting: StateFlow<Boolean> = _isReconnecting.asStateFlow()

    /**
     * Counts losses in a row; a value above zero makes openWebSocket report Reconnecting rather
     * than Connecting.
     */
    @Volatile
    var reconnectAttempts = 0

    /**
     * With an unbounded buffer, tryEmit from OkHttp's thread never fails because of a slow
     * collector; with no collector at all the messages are not kept, as there is no replay.
     */
    private val _messages = MutableSharedFlow<WebSocketMessage>(extraBufferCapacity = Int.MAX_VALUE)
    val messages: SharedFlow<WebSocketMessage> = _messages.asSharedFlow()

    private val _modelCache = MutableStateFlow(ModelCache())
    val modelCache: StateFlow<ModelCache> = _modelCache.asStateFlow()

    /**
     * Replaced as a whole, never changed in place, so a reader holding the old instance keeps a
     * consistent one.
     */
    @Volatile
    var nodeTypeRegistry: NodeTypeRegistry = NodeTypeRegistry()
        private set

    private val _connectionAlert = MutableStateFlow<ConnectionAlert?>(null)
    val connectionAlert: StateFlow<ConnectionAlert?> = _connectionAlert.asStateFlow()

    /**
     * Only clearLogoutFlag resets it; connect and disconnect leave it alone.
     */
    @Volatile
    private var userInitiatedLogout = false

    /** Starts a session with a server that passed its connection test. */
    fun connect(
        appContext: Context,
        serverId: String,
        host: String,
        port: Int,
        protocol: String,
        credentials: AuthCredentials
    ) {
        // Tears down any earlier session first, so its client is shut down and its callbacks see a
        // stale session id.
        disconnect()
        // The new session gets an id that no callback of the old one captured.
        session.incrementAndGet()
        // Stores the application context, which stays valid after the calling screen is gone.
        this.appContext = appContext.applicationContext
        currentServerId = serverId
        hostname = host
        this.port = port
        _client = ComfyUIClient(this.appContext, host, port, credentials, protocol)
        DebugLogger.i(TAG, "Connecting (session ${session.get()})")
        // Both requests complete through callbacks, so the socket and the node types load side by
        // side and may finish in either order.
        openWebSocket()
        reloadServerData()
    }

    /** Ends the session: closes the WebSocket, stops the client and forgets the server's data. */
    fun disconnect() {
        // Bumped before anything is torn down, so a callback racing with disconnect already sees
        // its session as stale.
        session.incrementAndGet()
        keepaliveJob?.cancel()
        reconnectJob?.cancel()
        _client?.shutdown()
        _client = null
        currentServerId = null
        hostname = ""
        port = 0
        reconnectAttempts = 0
        _isReconnecting.value = false
        _connectionAlert.value = null
        _webSocketState.value = WebSocketState.Disconnected
        // A fresh ModelCache has isLoaded false, so the lists read as not yet known.
        _modelCache.value = ModelCache()
        nodeTypeRegistry = NodeTypeRegistry()
        // The session's jobs can't be followed without it.
        JobRegistry.clear()
    }

    /** Logging out: like [disconnect], and the login screen skips its next auto-connect. */
    fun logout() {
        // Set before disconnect, so the flag is already visible to whatever reacts to the
        // disconnected state.
        userInitiatedLogout = true
        disconnect()
    }

    fun isUserInitiatedLogout(): Boolean = userInitiatedLogout

    fun clearLogoutFlag() {
        userInitiatedLogout = false
    }

    /**
     * Needs both a matching id and a client, so torn-down sessions and offline-cache sessions are
     * never valid.
     */
    fun isSessionValid(sessionId: Long): Boolean = sessionId == session.get() && _client != null

    /** Opens (or reopens) the session's WebSocket. */
    fun openWebSocket() {
        // No-op without a client, as after disconnect or in offline mode.
        val client = _client ?: return
        _webSocketState.value = if (reconnectAttempts > 0) WebSocketState.Reconnecting else WebSocketState.Connecting
        // Remembered before the socket opens: OkHttp may call it back before newWebSocket returns.
        val listener = SocketListener(session.get()).also { socketListener = it }
        client.openWebSocket(listener)
    }

    /** The listener of the session's latest WebSocket; callbacks of earlier ones are dropped. */
    @Volatile private var socketListener: WebSocketListener? = null

    fun reconnectWebSocket(sessionId: Long) {
        // The caller passes the session id it captured; after a disconnect or a new connect the
        // reopen is skipped.
        if (!isSessionValid(sessionId)) return
        DebugLogger.i(TAG, "Reconnecting WebSocket (attempt $reconnectAttempts)")
        openWebSocket()
    }

    /** Suspends until the WebSocket is connected, failed or disconnected. */
    suspend fun awaitFinalState(): WebSocketState = _webSocketState.first {
        // Connecting and Reconnecting are passed over; first returns at once when the state is
        // already final.
        it is WebSocketState.Connected || it is WebSocketState.Failed || it is WebSocketState.Disconnected
    }

    /** Calls back once: true when the WebSocket is (or gets, within 10 s) connected. */
    fun ensureConnection(context: Context, callback: (Boolean) -> Unit) {
        // The fast paths call back on the caller's thread; the waiting path calls back on an IO
        // thread.
        if (_webSocketState.value is WebSocketState.Connected) return callback(true)
        if (_client == null) return callback(false)
        scope.launch {
            // Only a finished socket is reopened, with the retry count reset; a Connecting or
            // Reconnecting one is just awaited.
            if (_webSocketState.value is WebSocketState.Failed || _webSocketState.value is WebSocketState.Disconnected) {
                reconnectAttempts = 0
                openWebSocket()
            }
            // withTimeoutOrNull yields null after 10000 ms, which counts as not connected, as do
            // Failed and Disconnected.
            callback(withTimeoutOrNull(10000) { awaitFinalState() } is WebSocketState.Connected)
        }
    }

    fun showConnectionAlert(context: Context, failure: ConnectionFailure) {
        val serverId = currentServerId
        // Offline is offered only when a server is current and its cache file exists in device
        // storage mode.
        _connectionAlert.value = ConnectionAlert(failure, serverId != null && hasOfflineCache(context, serverId))
    }

    fun clearConnectionAlert() {
        _connectionAlert.value = null
    }

    /** The alert's Reconnect: one connection test, then the WebSocket is reopened on success. */
    fun retryConnection(context: Context) {
        // Without a client nothing happens and isReconnecting keeps its value.
        val client = _client ?: return
        // Captured now so the test's result can be matched to this session.
        val sessionId = session.get()
        _isReconnecting.value = true
        client.testConnection { success, message, _, failure ->
            scope.launch { retrySingleAttemptResult(sessionId, success, failure, context, message.orEmpty()) }
        }
    }

    /** Loads /object_info into the node type registry and the model cache, and keeps a copy for offline use. */
    fun reloadServerData() {
        val client = _client ?: return
        val sessionId = session.get()
        val serverId = currentServerId ?: return
        // Keeps the old lists while loading, so they stay readable next to the loading flag.
        _modelCache.value = _modelCache.value.copy(isLoading = true)
        client.fetchObjectInfo { objectInfo ->
            if (!isSessionValid(sessionId)) return@fetchObjectInfo
            if (objectInfo == null) {
                DebugLogger.w(TAG, "Loading node types failed")
                // On failure only the loading flag is cleared; isLoaded and the earlier lists stay
                // as they were.
                _modelCache.value = _modelCache.value.copy(isLoading = false)
                return@fetchObjectInfo
            }
            // The copy is written before the data is applied, and only in device storage mode.
            appContext?.takeIf(::keepsOfflineCache)?.let { writeOfflineCache(it, serverId, objectInfo) }
            applyObjectInfo(objectInfo)
        }
    }

    private fun applyObjectInfo(objectInfo: JSONObject) {
        // Example: the third load of the process builds its registry with version 3, whichever
        // server it came from.
        nodeTypeRegistry = NodeTypeRegistry.fromObjectInfo(objectInfo, ++registryVersion)
        // fromRegistry marks the cache loaded and not loading, which ends the state set by
        // reloadServerData.
        _modelCache.value = ModelCache.fromRegistry(nodeTypeRegistry)
        DebugLogger.i(TAG, "Loaded ${nodeTypeRegistry.definitions.size} node types")
    }

    // --- Offline cache: the server's address and its /object_info, one file a server ---

    private fun offlineCacheFile(context: Context, serverId: String) =
        File(File(context.filesDir, OFFLINE_CACHE_DIR), "$serverId.json")

    private fun writeOfflineCache(context: Context, serverId: String, objectInfo: JSONObject) {
        // Write errors are only logged; the session goes on with the data in memory.
        runCatching {
            val file = offlineCacheFile(context, serverId)
            file.parentFile?.mkdirs()
            // Stores the current hostname and port next to the raw object_info, the three keys
            // loadFromOfflineCache reads back.
            file.writeText(
                JSONObject().put("hostname", hostname).put("port", port).put("object_info", objectInfo).toString()
            )
        }.onFailure { DebugLogger.w(TAG, "Writing the offline cache failed") }
    }

    /** The offline cache is kept, as the media is, only where media is stored on the device. */
    private fun keepsOfflineCache(context: Context) = AppSettings.getMediaStorageMode(context) == MediaStorageMode.DEVICE

    /**
     * Also depends on the storage mode, so a file left from device mode is ignored while another
     * mode is set.
     */
    fun hasOfflineCache(context: Context, serverId: String): Boolean =
        keepsOfflineCache(context) && offlineCacheFile(context, serverId).isFile

    /** Opens [serverId] from its offline cache, with no network; false when there is none. */
    suspend fun loadFromOfflineCache(context: Context, serverId: String): Boolean {
        // A missing or unparsable file returns false before disconnect, so a failed load leaves
        // the current session untouched.
        val cached = withContext(Dispatchers.IO) {
            runCatching { JSONObject(offlineCacheFile(context, serverId).readText()) }.getOrNull()
        } ?: return false
        val objectInfo = cached.optJSONObject("object_info") ?: return false
        // The live session ends only after the file proved usable; the offline session then has no
        // client and the WebSocket stays Disconnected.
        disconnect()
        appContext = context.applicationContext
        currentServerId = serverId
        // Missing fields fall back to an empty hostname and port 0.
        hostname = cached.optString("hostname")
        port = cached.optInt("port")
        applyObjectInfo(objectInfo)
        DebugLogger.i(TAG, "Opened offline cache")
        return true
    }

    // --- WebSocket ---

    /** A dropped WebSocket is reopened after 1, 2, 4, 8, 16 s; after that the state is Failed and the alert shows. */
    private fun onWebSocketLost(sessionId: Long, failure: ConnectionFailure, message: String) {
        // Losses reported for an old session are ignored.
        if (!isSessionValid(sessionId)) return
        keepaliveJob?.cancel()
        // Only NETWORK losses are retried; authentication and certificate failures fail at once.
        if (failure == ConnectionFailure.NETWORK && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
            reconnectAttempts++
            _webSocketState.value = WebSocketState.Reconnecting
            // Example: attempts 1, 3 and 5 wait 1000, 4000 and 16000 ms; a sixth loss in a row
            // goes to Failed.
            val delayMs = 1000L shl (reconnectAttempts - 1)
            DebugLogger.w(TAG, "WebSocket lost, reconnecting in $delayMs ms")
            // Kept so disconnect can cancel the pending reopen.
            reconnectJob = scope.launch { scheduleReconnectAfterDelay(delayMs, sessionId) }
        } else {
            DebugLogger.w(TAG, "WebSocket failed: $failure")
            _webSocketState.value = WebSocketState.Failed(message, failure)
            // No alert is raised before a connect or offline load has stored a context.
            appContext?.let { showConnectionAlert(it, failure) }
        }
    }

    private class SocketListener(private val sessionId: Long) : WebSocketListener() {
        /**
         * Also checks identity, because a socket reopened within the same session gets a new
         * listener and the old one must go quiet.
         */
        private fun isCurrent() = isSessionValid(sessionId) && socketListener === this

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!isCurrent()) return
            DebugLogger.i(TAG, "WebSocket connected")
            // A successful open ends the backoff, so the next loss starts again at 1 s.
            reconnectAttempts = 0
            _webSocketState.value = WebSocketState.Connected
            // Any keepalive of an earlier socket is cancelled before a new one starts.
            keepaliveJob?.cancel()
            keepaliveJob = scope.launch { runKeepalive() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that parse rejects are dropped.
            if (isCurrent()) WebSocketMessage.parse(text)?.let { _messages.tryEmit(it) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (isCurrent()) WebSocketMessage.parseBinary(bytes.toByteArray())?.let { _messages.tryEmit(it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with the normal closure code, whether or not this
            // listener is current.
            webSocket.close(1000, null)
            // A server-side close counts as a network loss and is retried with backoff.
            if (isCurrent()) onWebSocketLost(sessionId, ConnectionFailure.NETWORK, "Connection closed ($code)")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!isCurrent()) return
            val failure = when {
                // HTTP 401 or 403 on the upgrade response means the credentials were rejected.
                response?.code == 401 || response?.code == 403 -> ConnectionFailure.AUTHENTICATION
                // An SSL error counts as a certificate failure only while the client holds a
                // pending certificate; other SSL errors are handled as network losses.
                t is SSLException && _client?.getPendingCertificate() != null -> ConnectionFailure.CERTIFICATE
                else -> ConnectionFailure.NETWORK
            }
            onWebSocketLost(sessionId, failure, t.message ?: "Connection lost")
        }
    }
}
