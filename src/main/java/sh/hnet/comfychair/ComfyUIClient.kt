/*
 * Talks to one ComfyUI server over HTTP and a WebSocket, first settling which protocol reaches it
 * and then reusing that choice for later calls. testConnection probes /system_stats and records
 * the protocol that answered in workingProtocol and the trust store; baseUrl reads it for each
 * request, and request adds the credential header. Most calls go through OkHttp's enqueue and
 * report to plain callbacks, while getText suspends and uploads run a stall watchdog in the
 * client's own coroutine scope. The WebSocket is held in one field, so opening a new one closes
 * the old. shutdown stops sockets, coroutines and pending calls together.
 */
package sh.hnet.comfychair

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.connection.CertificateIssue
import sh.hnet.comfychair.connection.ConnectionFailure
import sh.hnet.comfychair.connection.PendingCertificate
import sh.hnet.comfychair.connection.ServerTrust
import sh.hnet.comfychair.connection.ServerTrustStore
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator
import sh.hnet.comfychair.util.ProgressTrackingRequestBody
import sh.hnet.comfychair.util.ServerUrlUtils

/**
 * HTTP and WebSocket client of one ComfyUI server (host:port), sending [credentials] on every
 * request and trusting the server through [ServerTrust] (system trust or a pinned certificate).
 *
 * [protocol] forces "http" or "https"; without it the protocol stored for the endpoint is used,
 * and [testConnection] finds one (HTTPS first, then HTTP) when none is stored.
 *
 * Callbacks run on OkHttp's worker threads. Further calls:
 * - `submitPrompt(workflowJson: String, front: Boolean = false, callback: (success, promptId, error, ConnectionFailure, skippedNodeErrors) -> Unit)`: POST /prompt with [clientId].
 * - `resubmitPrompt(prompt: JSONObject, front: Boolean, callback: (Boolean, String?) -> Unit)`: POST /prompt again (e.g. to move a pending job to the front).
 * - `getQueue(callback: (JSONObject?) -> Unit)`, `deleteFromQueue(promptIds: List<String>, callback: (Boolean) -> Unit)`, `clearQueue(callback: (Boolean) -> Unit)`.
 * - `interruptExecution(promptId: String? = null, callback: (Boolean) -> Unit)`: POST /interrupt.
 * - `fetchHistory(promptId, callback: (JSONObject?) -> Unit)`, `fetchAllHistory(maxItems: Int? = null, callback)`, `deleteHistory(promptIds, callback: (Boolean) -> Unit)`, `clearHistory(callback: (Boolean) -> Unit)`.
 * - `fetchObjectInfo(callback: (JSONObject?) -> Unit)`: GET /object_info.
 * - `openWebSocket(listener: WebSocketListener): WebSocket` (ws(s)://host:port/ws?clientId=[clientId]; replaces an open one), `sendWebSocketMessage(text): Boolean`, `closeWebSocket()`. The listener gets the raw frames; `WebSocketMessage.parse/parseBinary` turn them into messages.
 */
class ComfyUIClient(
    val context: Context?,
    private val host: String,
    private val port: Int,
    private val credentials: AuthCredentials? = AuthCredentials.None,
    protocol: String? = null
) {
    /** The id this client gives the server with each prompt and the WebSocket, so messages about its prompts come to it. */
    val clientId: String = UUID.randomUUID().toString()

    /**
     * Null when no Context is given; then every trustStore?. call below is skipped, so no protocol
     * is read or stored for the endpoint, and ServerTrust gets null.
     */
    private val trustStore: ServerTrustStore? = context?.let { ServerTrustStore(it) }
    private val trust = ServerTrust(host, port, trustStore)
    private val forcedProtocol = protocol

    @Volatile
    private var workingProtocol: String? = protocol ?: trustStore?.getProtocol(host, port)

    /**
     * One client serves all calls, so the ServerTrust setup and the timeouts apply to HTTP
     * requests and the WebSocket alike. The 60 s read and write timeouts bound each single read or
     * write, not a whole transfer.
     */
    private val httpClient: OkHttpClient = trust.configure(OkHttpClient.Builder())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps one failed child, such as an upload watchdog, from cancelling its
     * siblings; shutdown cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var webSocket: WebSocket? = null
        private set

    /**
     * The outcome getText resumes with; which case each path produces is decided in
     * GetTextCallback.
     */
    sealed class TextResult {
        data class Ok(val text: String) : TextResult()
        data class HttpError(val code: Int) : TextResult()
        data object TooLarge : TextResult()
        data class Failed(val message: String?) : TextResult()
    }

    /** The protocol that answered ("http"/"https"), or the forced or stored one; null before any answer. */
    fun getWorkingProtocol(): String? = workingProtocol

    /** The certificate the last handshake rejected, for the trust dialog. */
    fun getPendingCertificate(): PendingCertificate? = trust.pendingCertificate

    /**
     * Defaults to the working protocol, falling back to http before any is known; testConnection
     * passes a protocol explicitly to probe one that isn't stored yet.
     */
    private fun baseUrl(protocol: String = workingProtocol ?: "http") =
        ServerUrlUtils.buildServerUrl(protocol, host, port)

    /**
     * Every request, including the WebSocket upgrade, is built here so the credentials go with it.
     * Basic becomes an encoded Authorization header, Bearer an Authorization token header, and
     * Cookie a raw Cookie header; None and null add nothing.
     */
    private fun request(url: String): Request.Builder {
        val builder = Request.Builder().url(url)
        when (val c = credentials) {
            is AuthCredentials.Basic -> builder.header("Authorization", Credentials.basic(c.username, c.password))
            is AuthCredentials.Bearer -> builder.header("Authorization", "Bearer ${c.token}")
            is AuthCredentials.Cookie -> builder.header("Cookie", c.cookies)
            AuthCredentials.None, null -> Unit
        }
        return builder
    }

    /**
     * Paths are appended to the base URL exactly as given, so they must start with a slash and
     * carry any query string already encoded.
     */
    private fun get(path: String): Call = httpClient.newCall(request(baseUrl() + path).build())

    private fun postJson(path: String, body: JSONObject): Call =
        httpClient.newCall(request(baseUrl() + path).post(body.toString().toRequestBody(JSON)).build())

    // --- Connection test ---

    /**
     * Checks that the server answers GET /system_stats as ComfyUI does. With no known protocol,
     * HTTPS is tried first and HTTP after a failed handshake that was no certificate rejection;
     * an endpoint that used HTTPS before and now answers only over HTTP fails with
     * INSECURE_FALLBACK, so the user decides. The working protocol is stored for the endpoint.
     */
    fun testConnection(callback: (Boolean, String?, CertificateIssue, ConnectionFailure) -> Unit) {
        // Clears a certificate left from an earlier attempt, so a pending certificate seen after
        // this test's HTTPS failure belongs to this test.
        trust.clearPending()
        // Only the forced or stored protocol counts here, not workingProtocol. For example, a
        // forced "http" skips HTTPS entirely, while a stored "https" takes the guarded fallback
        // below.
        val known = forcedProtocol ?: trustStore?.getProtocol(host, port)
        if (known == "http") return probe("http", callback)
        // This lambda replaces probe's default failure handler, so an HTTPS transport error is
        // classified here instead of being reported as NETWORK straight away.
        probe("https", callback) { e ->
            val pending = trust.pendingCertificate
            when {
                // The handshake failed on a certificate that ServerTrust recorded. It is reported
                // with its issue so the user can choose to trust it, and HTTP is not tried.
                pending != null ->
                    callback(false, "Certificate not trusted: ${e.message}", pending.issue, ConnectionFailure.CERTIFICATE)
                // This is deliberately not probe: a successful HTTP probe would store http and
                // downgrade the endpoint, so the answer goes to TryHttpFallbackCallback instead.
                known == "https" -> {
                    DebugLogger.d(TAG, "HTTPS failed, probing HTTP")
                    httpClient.newCall(request(baseUrl("http") + "/system_stats").build())
                        .enqueue(TryHttpFallbackCallback(callback))
                }
                else -> probe("http", callback)
            }
        }
    }

    /**
     * GET /system_stats over [protocol]; an answer is reported, a transport failure goes to
     * [onFailure] (by default reported as a network failure).
     */
    private fun probe(
        protocol: String,
        callback: (Boolean, String?, CertificateIssue, ConnectionFailure) -> Unit,
        onFailure: (IOException) -> Unit = { e ->
            callback(false, "Connection failed: ${e.message}", CertificateIssue.NONE, ConnectionFailure.NETWORK)
        }
    ) {
        // The URL uses the explicit protocol rather than baseUrl's current default, so the
        // protocol asked for is the one tested.
        httpClient.newCall(request(baseUrl(protocol) + "/system_stats").build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = onFailure(e)

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // use closes the response even if reading the body throws. The body is parsed
                // inside runCatching, so a non-JSON answer counts as "not ComfyUI" instead of
                // throwing on the OkHttp thread.
                val isComfyUi = response.use {
                    it.isSuccessful && runCatching {
                        // A ComfyUI answer is recognised by a system object holding an os key. For
                        // example, {"system":{"os":"posix"}} passes, while {} or an HTML login
                        // page fails.
                        JSONObject(it.body.string()).optJSONObject("system")?.has("os") == true
                    }.getOrDefault(false)
                }
                // The server answered over this protocol, whatever it said.
                workingProtocol = protocol
                // Stored even for a 401 or a non-ComfyUI answer, so later requests and the next
                // test start from this protocol.
                trustStore?.setProtocol(host, port, protocol)
                when {
                    isComfyUi -> {
                        DebugLogger.i(TAG, "Connection test succeeded over $protocol")
                        callback(true, null, CertificateIssue.NONE, ConnectionFailure.NONE)
                    }
                    // 401 and 403 are checked before the generic case, so a server behind
                    // authentication is reported as a credentials problem rather than as a foreign
                    // server.
                    code == 401 || code == 403 ->
                        callback(false, context?.getString(R.string.error_auth_unauthorized) ?: "Authentication failed", CertificateIssue.NONE, ConnectionFailure.AUTHENTICATION)
                    else -> callback(false, "Not a ComfyUI server (HTTP $code)", CertificateIssue.NONE, ConnectionFailure.INVALID_SERVER)
                }
            }
        })
    }

    // --- Plain reads ---

    /** GET [path] as text, at most [maxBytes]. */
    suspend fun getText(path: String, maxBytes: Long): TextResult = suspendCancellableCoroutine { cont ->
        val call = get(path)
        // Registered before enqueue, so a cancellation arriving at any point also cancels the HTTP
        // call.
        cont.invokeOnCancellation(GetTextCancelHandler(call))
        call.enqueue(GetTextCallback(cont, maxBytes))
    }

    /**
     * Shared by all JSON reads. Transport errors, non-2xx codes and unparsable bodies all collapse
     * to a null callback, so callers can't tell them apart.
     */
    private fun getJson(call: Call, callback: (JSONObject?) -> Unit) {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DebugLogger.w(TAG, "Request failed: ${Obfuscator.error(e)}")
                callback(null)
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.use {
                    if (!it.isSuccessful) {
                        DebugLogger.w(TAG, "Request failed: ${it.code}")
                        null
                    } else runCatching { JSONObject(it.body.string()) }.getOrNull()
                }
                callback(json)
            }
        })
    }

    /**
     * For POSTs whose answer body is ignored: success means a 2xx status and nothing else.
     */
    private fun postForSuccess(path: String, body: JSONObject, callback: (Boolean) -> Unit) {
        postJson(path, body).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DebugLogger.w(TAG, "POST $path failed: ${Obfuscator.error(e)}")
                callback(false)
            }

            // use closes the response before returning, which releases the connection even though
            // the body is never read.
            override fun onResponse(call: Call, response: Response) = response.use {
                if (!it.isSuccessful) DebugLogger.w(TAG, "POST $path failed: ${it.code}")
                callback(it.isSuccessful)
            }
        })
    }

    fun getSystemStats(callback: (JSONObject?) -> Unit) = getJson(get("/system_stats"), callback)

    fun fetchObjectInfo(callback: (JSONObject?) -> Unit) = getJson(get("/object_info"), callback)

    /** POST /free: unloads the models, and also frees cached memory unless [unloadModelsOnly]. */
    fun freeMemory(unloadModelsOnly: Boolean, callback: (Boolean) -> Unit) {
        // unload_models is always sent. For example, unloadModelsOnly = false gives
        // {"unload_models":true,"free_memory":true}.
        val body = JSONObject().put("unload_models", true)
        if (!unloadModelsOnly) body.put("free_memory", true)
        postForSuccess("/free", body, callback)
    }

    // --- Prompts and queue ---

    /** POST /prompt with the API-format graph [workflowJson]; [front] queues it first. */
    fun submitPrompt(
        workflowJson: String,
        front: Boolean = false,
        callback: (Boolean, String?, String?, ConnectionFailure, List<String>) -> Unit
    ) {
        // Parsed before any network work, so a malformed graph fails synchronously on the caller's
        // thread with ConnectionFailure.NONE, since no connection was tried.
        val prompt = try {
            JSONObject(workflowJson)
        } catch (e: Exception) {
            callback(false, null, "Invalid workflow: ${e.message}", ConnectionFailure.NONE, emptyList())
            return
        }
        postJson("/prompt", promptBody(prompt, front)).enqueue(SubmitPromptCallback(callback, this))
    }

    /** Submits a queued job's [prompt] graph again; the callback gets the new prompt id. */
    fun resubmitPrompt(prompt: JSONObject, front: Boolean, callback: (Boolean, String?) -> Unit) {
        postJson("/prompt", promptBody(prompt, front)).enqueue(ResubmitPromptCallback(callback))
    }

    /**
     * For example, front = true gives {"prompt":{…},"client_id":"<clientId>","front":true}; when
     * front is false the key is left out rather than sent as false.
     */
    private fun promptBody(prompt: JSONObject, front: Boolean) = JSONObject()
        .put("prompt", prompt)
        .put("client_id", clientId)
        .apply { if (front) put("front", true) }

    fun getQueue(callback: (JSONObject?) -> Unit) = getJson(get("/queue"), callback)

    /**
     * Both queue edits post to /queue and differ only in the body: a delete list of ids, or clear:
     * true. An empty list still posts {"delete":[]}.
     */
    fun deleteFromQueue(promptIds: List<String>, callback: (Boolean) -> Unit) =
        postForSuccess("/queue", JSONObject().put("delete", JSONArray(promptIds)), callback)

    fun clearQueue(callback: (Boolean) -> Unit) = postForSuccess("/queue", JSONObject().put("clear", true), callback)

    /** POST /interrupt; with [promptId], only when that prompt is the one running. */
    fun interruptExecution(promptId: String? = null, callback: (Boolean) -> Unit) {
        // Without promptId the body is an empty JSON object.
        val body = JSONObject().apply { if (promptId != null) put("prompt_id", promptId) }
        postJson("/interrupt", body).enqueue(InterruptExecutionCallback(callback))
    }

    // --- History ---

    fun fetchHistory(promptId: String, callback: (JSONObject?) -> Unit) = getJson(get("/history/$promptId"), callback)

    /**
     * maxItems goes into the query as its decimal text; null fetches the whole history.
     */
    fun fetchAllHistory(maxItems: Int? = null, callback: (JSONObject?) -> Unit) =
        getJson(get(if (maxItems != null) "/history?max_items=$maxItems" else "/history"), callback)

    fun deleteHistory(promptIds: List<String>, callback: (Boolean) -> Unit) =
        postForSuccess("/history", JSONObject().put("delete", JSONArray(promptIds)), callback)

    fun clearHistory(callback: (Boolean) -> Unit) = postForSuccess("/history", JSONObject().put("clear", true), callback)

    // --- Files ---

    /** GET /view for one file: its bytes, or null and why. */
    fun fetchRawBytes(filename: String, subfolder: String, type: String, callback: (ByteArray?, ConnectionFailure) -> Unit) {
        // Built with HttpUrl so that names containing spaces, slashes or other reserved characters
        // are percent-encoded. An empty subfolder is still sent, as subfolder=.
        val url = (baseUrl() + "/view").toHttpUrl().newBuilder()
            .addQueryParameter("filename", filename)
            .addQueryParameter("subfolder", subfolder)
            .addQueryParameter("type", type)
            .build()
        httpClient.newCall(request(url.toString()).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DebugLogger.w(TAG, "Fetching ${Obfuscator.filename(filename)} failed: ${Obfuscator.error(e)}")
                callback(null, ConnectionFailure.NETWORK)
            }

            override fun onResponse(call: Call, response: Response) {
                // Maps the status to a failure kind: a 2xx with a readable body gives NONE,
                // 401/403 gives AUTHENTICATION, and anything else, including a body cut off
                // mid-read, gives NETWORK.
                val (bytes, failure) = response.use {
                    when {
                        it.isSuccessful -> try {
                            it.body.bytes() to ConnectionFailure.NONE
                        } catch (e: IOException) {
                            null to ConnectionFailure.NETWORK
                        }
                        it.code == 401 || it.code == 403 -> null to ConnectionFailure.AUTHENTICATION
                        else -> null to ConnectionFailure.NETWORK
                    }
                }
                // For a body cut off mid-read, the logged code is the 2xx status, since only the
                // bytes are checked here.
                if (bytes == null) DebugLogger.w(TAG, "Fetching ${Obfuscator.filename(filename)} failed: ${response.code}")
                callback(bytes, failure)
            }
        })
    }

    fun fetchImage(filename: String, subfolder: String, type: String, callback: (Bitmap?, ConnectionFailure) -> Unit) =
        fetchRawBytes(filename, subfolder, type) { bytes, failure ->
            val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // A download that arrived but isn't a decodable image is reported as NETWORK, so the
            // callback never gets a null bitmap together with NONE.
            callback(bitmap, if (bytes != null && bitmap == null) ConnectionFailure.NETWORK else failure)
        }

    fun fetchVideo(filename: String, subfolder: String, type: String, callback: (ByteArray?, ConnectionFailure) -> Unit) =
        fetchRawBytes(filename, subfolder, type, callback)

    /**
     * POST /upload/image (multipart, overwriting a file of the same name); [loadImage] puts it in
     * the input folder where LoadImage/LoadVideo read, else in temp. The callback gets the name
     * the server stored. A transfer that writes nothing for 30 s is cancelled as STALLED.
     */
    fun uploadImage(
        bytes: ByteArray,
        filename: String,
        mimeType: String = "image/png",
        loadImage: Boolean = true,
        callback: (Boolean, String?, String?, ConnectionFailure) -> Unit
    ) {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", filename, bytes.toRequestBody(mimeType.toMediaType()))
            .addFormDataPart("type", if (loadImage) "input" else "temp")
            .addFormDataPart("overwrite", "true")
            .build()
        // The wrapper counts bytes as OkHttp writes them; watchUploadStall watches that count to
        // decide when the upload has stopped moving.
        val progressBody = ProgressTrackingRequestBody(multipart)
        val call = httpClient.newCall(request(baseUrl() + "/upload/image").post(progressBody).build())
        // The watchdog starts before enqueue and is handed to TransferInputCallback along with the
        // call's outcome; shutdown also cancels it through scope.
        val watchdogJob = scope.launch { watchUploadStall(progressBody, call) }
        call.enqueue(TransferInputCallback(watchdogJob, callback, this, filename))
    }

    // --- WebSocket ---

    /** Opens the session WebSocket, closing any open one first. */
    fun openWebSocket(listener: WebSocketListener): WebSocket {
        // Closing first keeps at most one open socket per client.
        closeWebSocket()
        // Follows the HTTP protocol: https gives wss, while http or an unknown protocol (as before
        // testConnection has run) gives ws.
        val wsProtocol = if (workingProtocol == "https") "wss" else "ws"
        val socket = httpClient.newWebSocket(
            request(ServerUrlUtils.buildServerUrl(wsProtocol, host, port) + "/ws?clientId=$clientId").build(),
            listener
        )
        webSocket = socket
        return socket
    }

    /**
     * Returns false when no socket is open; otherwise it returns OkHttp's send result, which is
     * false once the socket is closing or its outgoing queue is full.
     */
    fun sendWebSocketMessage(text: String): Boolean = webSocket?.send(text) ?: false

    fun closeWebSocket() {
        // The field is cleared before close, so sendWebSocketMessage stops using this socket at
        // once; 1000 is the normal-closure status code.
        webSocket?.let {
            webSocket = null
            it.close(1000, null)
        }
    }

    /** Closes the WebSocket and stops all calls of this client. */
    fun shutdown() {
        // Order matters: the socket goes first, then the watchdog coroutines, then queued and
        // running calls, then idle pooled connections. Pending callbacks of cancelled calls arrive
        // through onFailure.
        closeWebSocket()
        scope.cancel()
        httpClient.dispatcher.cancelAll()
        httpClient.connectionPool.evictAll()
    }

    private companion object {
        const val TAG = "API"
        val JSON = "application/json".toMediaType()
    }
}
