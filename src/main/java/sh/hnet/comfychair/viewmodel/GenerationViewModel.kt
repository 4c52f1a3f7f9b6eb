/*
 * init starts collecting ConnectionManager's messages and socket state. State changes go to
 * JobRegistry and generationState, and results go to screens through eventHandlers by owner id. A
 * job becomes own only when the submit answer arrives, so errors and completions the socket
 * reports earlier are parked in unclaimedErrors and unclaimedDone, and claim replays them. The
 * completed set stops a completion from being handed on twice. finish is the single exit of a job:
 * it frees the job in JobRegistry, moves following to the next own job, and clears the kept state
 * when none is left.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.connection.WebSocketMessage
import sh.hnet.comfychair.connection.WebSocketState
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.queue.JobStatus
import sh.hnet.comfychair.queue.QueueSnapshot
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator

/**
 * The app's side of the server queue, shared by every generation screen: submits jobs, follows
 * them over the session WebSocket (progress, live previews, completion, errors), keeps
 * [JobRegistry] current, and hands each job's events to the handler its screen's view model
 * registered under the job's owner id. A job that finishes while its screen is away is counted
 * as done, and its completion is handed to the screen when it registers again.
 *
 * All state changes run on the main thread.
 */
class GenerationViewModel : ViewModel() {

    internal val _generationState = MutableStateFlow(GenerationState())
    /** The followed own job: the running one, else the oldest one waiting. */
    val generationState: StateFlow<GenerationState> = _generationState.asStateFlow()

    internal val _connectionStatus = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    private val _livePreview = MutableStateFlow<Bitmap?>(null)
    /** The latest preview frame of the running own job. */
    val livePreview: StateFlow<Bitmap?> = _livePreview.asStateFlow()

    /**
     * Set once by initialize and null before that; every use here accepts null, with string
     * lookups falling back and live preview then allowed.
     */
    var applicationContext: Context? = null
        private set

    /**
     * One handler per owner id; registering again replaces the earlier one.
     */
    private val eventHandlers = mutableMapOf<String, (GenerationEvent) -> Unit>()
    /** Completions of owners that had no handler when their job finished, by owner. */
    private val pendingCompletions = mutableMapOf<String, GenerationEvent>()
    /** Own prompts whose completion was handed on and not yet confirmed. */
    private val completed = mutableSetOf<String>()
    /** Errors and completions the WebSocket told before the submit answer named the prompt. */
    private val unclaimedErrors = UnclaimedErrorMap()
    /**
     * Holds at most eight ids, dropping the oldest, so an answer that arrives after eight other
     * unknown completions finds its own one gone.
     */
    private val unclaimedDone = ArrayDeque<String>()

    init {
        viewModelScope.launch { ConnectionManager.messages.collect(WebSocketMessageCollector(this@GenerationViewModel)) }
        viewModelScope.launch { ConnectionManager.webSocketState.collect(WebSocketStateCollector(this@GenerationViewModel)) }
    }

    /** Keeps the application context, and follows again a job [saveGenerationState] kept. */
    fun initialize(context: Context) {
        // Only the first call does anything, so the kept job is restored at most once per view
        // model.
        if (applicationContext != null) return
        applicationContext = context.applicationContext
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val promptId = prefs.getString(KEY_PROMPT_ID, null) ?: return
        val ownerId = prefs.getString(KEY_OWNER_ID, null) ?: return
        // A missing or unknown type name falls back to IMAGE.
        val type = ContentType.entries.firstOrNull { it.name == prefs.getString(KEY_CONTENT_TYPE, null) } ?: ContentType.IMAGE
        // Skipped when the registry already holds the prompt, so the job is not registered twice.
        if (promptId !in JobRegistry.queueState.value.ownJobs) track(promptId, ownerId, type)
        // A job that ended while the app was gone sends no more socket messages, so the server is
        // asked directly, but only when the socket is already connected.
        if (ConnectionManager.webSocketState.value is WebSocketState.Connected) checkServerForCompletion()
    }

    // --- Event handlers of the screens ---

    fun registerEventHandler(ownerId: String, handler: (GenerationEvent) -> Unit) {
        eventHandlers[ownerId] = handler
        // The preview is cleared and sent again only when this owner's followed job is executing,
        // not just queued.
        val state = _generationState.value
        // Back on a screen whose job runs: drop its stale preview and show the current frame.
        if (state.isGenerating && state.ownerId == ownerId && JobRegistry.queueState.value.executingPromptId == state.promptId) {
            // The clear is launched before the current frame, so the screen drops its stale
            // preview before the fresh one arrives.
            viewModelScope.launch { ClearPreviewEmitter(handler)() }
            _livePreview.value?.let { viewModelScope.launch { PreviewImageEmitter(handler, it)() } }
        }
        // A completion stored while the screen was away is handed over once and then removed.
        pendingCompletions.remove(ownerId)?.let { viewModelScope.launch { CompletionEmitter(handler, it)() } }
    }

    fun unregisterEventHandler(ownerId: String) {
        eventHandlers.remove(ownerId)
    }

    /** Hands [event] to the handler of the followed job's owner. */
    fun dispatchEvent(event: GenerationEvent) {
        // Does nothing when no job is followed.
        _generationState.value.ownerId?.let { dispatchTo(it, event) }
    }

    /** False when [ownerId] has no handler. */
    private fun dispatchTo(ownerId: String, event: GenerationEvent): Boolean {
        val handler = eventHandlers[ownerId] ?: return false
        viewModelScope.launch { DispatchEventEmitter(handler, event)() }
        return true
    }

    // --- Jobs ---

    /**
     * Queues [workflowJson] (first when [front]) for [ownerId]; [onResult] gets, on the main
     * thread, whether the server took it, its prompt id, and else the error text.
     */
    fun startGeneration(
        workflowJson: String,
        ownerId: String?,
        contentType: ContentType,
        front: Boolean,
        onResult: (success: Boolean, promptId: String?, responseBody: String?) -> Unit,
    ) {
        // Without a client, the call fails at once with the no-connection text, or with null text
        // before initialize.
        val client = ConnectionManager.clientOrNull
            ?: return onResult(false, null, applicationContext?.getString(R.string.error_no_connection))
        client.submitPrompt(workflowJson, front) { success, promptId, error, _, _ ->
            viewModelScope.launch {
                // Claiming needs success, a non-empty id and an owner; a job without an owner is
                // submitted but never tracked.
                if (success && !promptId.isNullOrEmpty() && ownerId != null) claim(promptId, ownerId, contentType)
                onResult(success, promptId, error)
            }
        }
    }

    /** The screen has shown [promptId]'s result: the job is done. */
    fun completeGeneration(promptId: String) {
        // Launched in viewModelScope so that finish runs on the main thread like every other state
        // change.
        viewModelScope.launch { finish(promptId, ready = true) }
    }

    private fun claim(promptId: String, ownerId: String, contentType: ContentType) {
        DebugLogger.i(TAG, "Queued ${Obfuscator.promptId(promptId)} for $ownerId")
        // Tracking comes first, because onStarted, onError and onFinished all look the job up in
        // the registry's own jobs.
        track(promptId, ownerId, contentType)
        // The job may already run when the answer arrives, and its start message came before it
        // was own.
        if (JobRegistry.queueState.value.executingPromptId == promptId) onStarted(promptId)
        // Replays an error or completion that the socket sent before the submit answer named this
        // prompt.
        unclaimedErrors.remove(promptId)?.let { onError(it) }
        if (unclaimedDone.remove(promptId)) onFinished(promptId)
    }

    private fun track(promptId: String, ownerId: String, contentType: ContentType) {
        JobRegistry.registerJob(promptId, ownerId, contentType)
        // A further job does not take over following; it waits until finish moves on to it.
        if (!_generationState.value.isGenerating) {
            _generationState.value = GenerationState(true, promptId, ownerId = ownerId, contentType = contentType)
        }
    }

    private fun isOwn(promptId: String?) = promptId != null && promptId in JobRegistry.queueState.value.ownJobs

    /** Ends following [promptId]; the next own job, if any, is followed. */
    private fun finish(promptId: String, ready: Boolean) {
        // Leaving the completed set lets a later completion of the same id be handed on again.
        completed.remove(promptId)
        JobRegistry.finishJob(promptId, ready)
        // Finishing a job that is not followed stops after it is freed; the followed job and its
        // preview stay.
        if (_generationState.value.promptId != promptId) return
        _livePreview.value = null
        val jobs = JobRegistry.queueState.value.ownJobs.values
        // A running own job is preferred, else the first in ownJobs' order. Example: with B
        // pending and C executing, C is followed next.
        val next = jobs.firstOrNull { it.status == JobStatus.EXECUTING } ?: jobs.firstOrNull()
        _generationState.value = next?.let { GenerationState(true, it.promptId, ownerId = it.ownerId, contentType = it.contentType) }
            ?: GenerationState()
        // The kept job is cleared only when no own job is left, so a restart then restores
        // nothing.
        if (next == null) applicationContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit { clear() }
    }

    // --- WebSocket ---

    fun handleWebSocketMessage(message: WebSocketMessage) {
        // Errors of jobs that are not yet own are parked for claim, and interruptions of foreign
        // jobs are ignored.
        when (message) {
            is WebSocketMessage.Status -> JobRegistry.setQueueSize(message.queueRemaining)
            is WebSocketMessage.ExecutionStart -> onStarted(message.promptId)
            is WebSocketMessage.Executing -> when {
                // An Executing message with a null node marks the prompt's end; one with a node,
                // for a prompt not yet marked executing, counts as its start.
                message.node == null -> message.promptId?.let(::onFinished)
                message.promptId != null && message.promptId != JobRegistry.queueState.value.executingPromptId ->
                    onStarted(message.promptId)
            }
            is WebSocketMessage.Progress -> {
                // Progress without a prompt id is taken as the executing job's, and it changes
                // state only when that job is the followed one.
                val promptId = message.promptId ?: JobRegistry.queueState.value.executingPromptId
                _generationState.update {
                    if (it.promptId == promptId) it.copy(progress = message.value, maxProgress = message.max) else it
                }
            }
            is WebSocketMessage.PreviewImage -> onPreview(message.bitmap)
            is WebSocketMessage.ExecutionSuccess -> onFinished(message.promptId)
            is WebSocketMessage.ExecutionError ->
                if (isOwn(message.promptId)) onError(message) else unclaimedErrors[message.promptId] = message
            is WebSocketMessage.ExecutionInterrupted -> if (isOwn(message.promptId)) finish(message.promptId, ready = false)
            else -> {}
        }
    }

    private fun onStarted(promptId: String) {
        JobRegistry.setExecuting(promptId)
        // A new start drops the previous job's frame.
        _livePreview.value = null
        // A foreign job is marked executing in the registry but is not followed.
        val job = JobRegistry.queueState.value.ownJobs[promptId] ?: return
        _generationState.value = GenerationState(true, promptId, ownerId = job.ownerId, contentType = job.contentType)
    }

    private fun onPreview(bitmap: Bitmap) {
        val state = _generationState.value
        // Frames are taken only while the followed job is the one executing.
        if (!state.isGenerating || JobRegistry.queueState.value.executingPromptId != state.promptId) return
        if (applicationContext?.let { AppSettings.isLivePreviewEnabled(it) } == false) return
        _livePreview.value = bitmap
        state.ownerId?.let { dispatchTo(it, GenerationEvent.PreviewImage(bitmap)) }
    }

    private fun onFinished(promptId: String) {
        val job = JobRegistry.queueState.value.ownJobs[promptId]
        if (job == null) {
            // A completion for an unknown prompt may belong to a submit that has not been answered
            // yet, so it is parked.
            unclaimedDone.addLast(promptId)
            if (unclaimedDone.size > 8) unclaimedDone.removeFirst()
            return
        }
        // add returns false for an id already handed on, so a duplicate end message does nothing.
        if (!completed.add(promptId)) return
        DebugLogger.i(TAG, "Finished ${Obfuscator.promptId(promptId)}")
        val event = if (job.contentType == ContentType.VIDEO) {
            GenerationEvent.VideoGenerated(promptId)
        } else {
            GenerationEvent.ImageGenerated(promptId)
        }
        // No screen listens: the job counts as done, and its screen fetches the result on return.
        if (!dispatchTo(job.ownerId, event)) {
            // Only one completion is stored per owner, so a second finished job of the same absent
            // screen replaces the first. With a handler, the job stays open until
            // completeGeneration.
            pendingCompletions[job.ownerId] = event
            finish(promptId, ready = true)
        }
    }

    private fun onError(error: WebSocketMessage.ExecutionError) {
        DebugLogger.w(TAG, "Failed ${Obfuscator.promptId(error.promptId)}")
        // Before initialize, the server's own message text is used instead.
        val message = applicationContext?.getString(R.string.error_generation_failed) ?: error.message
        // The details join the node type and the message with ": ", and a missing part is left
        // out.
        AppErrors.report(AppError(message, details = listOf(listOfNotNull(error.nodeType, error.message).joinToString(": "))))
        finish(error.promptId, ready = false)
    }

    /**
     * Asks the server about each own job, e.g. after the WebSocket was down: a job in the history
     * is finished (or failed), a job neither there nor queued is dropped.
     */
    fun checkServerForCompletion() {
        val client = ConnectionManager.clientOrNull ?: return
        JobRegistry.queueState.value.ownJobs.keys.forEach { promptId ->
            client.fetchHistory(promptId) { history ->
                val entry = history?.optJSONObject(promptId)
                when {
                    entry != null -> viewModelScope.launch {
                        // A missing status or completed flag counts as success; only completed =
                        // false counts as a failure.
                        if (entry.optJSONObject("status")?.optBoolean("completed", true) != false) {
                            onFinished(promptId)
                        } else {
                            finish(promptId, ready = false)
                        }
                    }
                    // A readable history without the entry leads to a queue check, and the job is
                    // dropped only if a readable queue lacks it; a failed history read does
                    // nothing.
                    history != null -> client.getQueue { queue ->
                        if (queue != null && !QueueSnapshot.parse(queue).contains(promptId)) {
                            viewModelScope.launch { finish(promptId, ready = false) }
                        }
                    }
                }
            }
        }
    }

    /** Keeps the followed job, so that a restart can still fetch its result. */
    fun saveGenerationState(context: Context) {
        val state = _generationState.value
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
            // Clears first, so a state without a job, id or owner leaves nothing kept.
            clear()
            if (state.isGenerating && state.promptId != null && state.ownerId != null) {
                putString(KEY_PROMPT_ID, state.promptId)
                putString(KEY_OWNER_ID, state.ownerId)
                putString(KEY_CONTENT_TYPE, state.contentType.name)
            }
        }
    }

    // --- Queue ---

    /** GET /queue with the prompt of each job; null when it failed. */
    fun fetchQueueSnapshot(onResult: (QueueSnapshot?) -> Unit) {
        val client = ConnectionManager.clientOrNull ?: return onResult(null)
        client.getQueue { json ->
            val snapshot = json?.let { QueueSnapshot.parseWithPrompts(it) }
            // Parsing runs on the callback's thread, and only the result moves to the main thread.
            viewModelScope.launch { onResult(snapshot) }
        }
    }

    /** Stops [promptId] if it is the running job. */
    fun interruptJob(promptId: String, onResult: (Boolean) -> Unit) {
        val client = ConnectionManager.clientOrNull ?: return onResult(false)
        client.interruptExecution(promptId) { ok -> viewModelScope.launch { onResult(ok) } }
    }

    /** Takes the waiting [promptId] out of the queue. */
    fun deleteQueuedJob(promptId: String, onResult: (Boolean) -> Unit) {
        val client = ConnectionManager.clientOrNull ?: return onResult(false)
        client.deleteFromQueue(listOf(promptId)) { ok ->
            viewModelScope.launch {
                // Deleting a foreign job leaves JobRegistry untouched.
                if (ok && isOwn(promptId)) finish(promptId, ready = false)
                onResult(ok)
            }
        }
    }

    /**
     * Moves an own waiting job to the front of the queue: its graph is queued again at the front,
     * tracked under the new id for the same screen, and the old entry is removed.
     */
    fun moveJobToFront(promptId: String, onResult: (Boolean) -> Unit) {
        val client = ConnectionManager.clientOrNull ?: return onResult(false)
        client.getQueue { queue ->
            val prompt = queue?.let { QueueSnapshot.pendingPrompt(it, promptId) }
            if (prompt == null) {
                viewModelScope.launch { onResult(false) }
                return@getQueue
            }
            client.resubmitPrompt(prompt, front = true) { ok, newId ->
                viewModelScope.launch {
                    if (!ok || newId == null) return@launch onResult(false)
                    // Owner, content type and description move to the new id before the old entry
                    // is deleted, so the screen keeps its job; a non-own id registers nothing.
                    JobRegistry.queueState.value.ownJobs[promptId]?.let { job ->
                        JobRegistry.registerJob(newId, job.ownerId, job.contentType)
                        JobRegistry.description(promptId)?.let { JobRegistry.describeJob(newId, it) }
                    }
                    // The reported result is that of deleting the old entry.
                    deleteQueuedJob(promptId, onResult)
                }
            }
        }
    }

    /** Empties the server's waiting queue, other clients' jobs included. */
    fun clearQueue(onResult: (Boolean) -> Unit) {
        val client = ConnectionManager.clientOrNull ?: return onResult(false)
        client.clearQueue { ok ->
            viewModelScope.launch {
                if (ok) {
                    // Only own waiting jobs are finished; the running one stays followed.
                    JobRegistry.queueState.value.ownJobs.values
                        .filter { it.status == JobStatus.PENDING }
                        .forEach { finish(it.promptId, ready = false) }
                }
                onResult(ok)
            }
        }
    }

    private companion object {
        const val TAG = "Generation"
        const val PREFS_NAME = "GenerationState"
        const val KEY_PROMPT_ID = "promptId"
        const val KEY_OWNER_ID = "ownerId"
        const val KEY_CONTENT_TYPE = "contentType"
    }
}
