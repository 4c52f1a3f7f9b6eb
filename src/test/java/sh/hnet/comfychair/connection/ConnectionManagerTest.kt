/*
 * Drives the process-wide ConnectionManager object through StandInGraph.connect against a
 * StubServer and watches its flows: webSocketState, modelCache, messages and connectionAlert.
 * ConnectionManager keeps its state between tests, so disconnect runs after each one. The tests
 * wait on flows with first under withTimeout instead of sleeping. A flow that has to see an event
 * is collected before that event is triggered, so the event cannot slip past it.
 */
package sh.hnet.comfychair.connection

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.viewmodel.SettingsViewModel

/** A session with the ComfyUI stand-in: its WebSocket, its messages and its server data. */
@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Without this the next test would start with the previous socket and caches still in place.
     */
    @After
    fun disconnect() = ConnectionManager.disconnect()

    /**
     * Suspends until the state flow holds a value that matches predicate, including its current
     * value; after 20 seconds it fails with TimeoutCancellationException.
     */
    private suspend fun awaitState(predicate: (WebSocketState) -> Boolean) =
        withTimeout(20_000) { ConnectionManager.webSocketState.first(predicate) }

    @Test
    fun aSubmittedPromptsMessagesArriveInOrderWithAPreview() = runBlocking {
        StubServer().start().use { stub ->
            StandInGraph.connect(context, stub)
            awaitState { it is WebSocketState.Connected }
            val models = withTimeout(10_000) { ConnectionManager.modelCache.first { it.isLoaded } }
            // These are the two checkpoints that StubServer creates by default.
            assertEquals(listOf("sd15.safetensors", "sdxl.safetensors"), models.checkpoints)
            // The registry is filled from the server's node definitions, which must list euler
            // among KSampler's sampler names.
            assertTrue(ConnectionManager.nodeTypeRegistry.getInputDefinition("KSampler", "sampler_name")!!.options!!.contains("euler"))

            // UNDISPATCHED runs the collector up to its first suspension at once, so it is
            // subscribed to messages before the prompt is submitted and misses none. takeWhile
            // stops at ExecutionSuccess and leaves it out of the list.
            val received = async(start = CoroutineStart.UNDISPATCHED) {
                ConnectionManager.messages.takeWhile { it !is WebSocketMessage.ExecutionSuccess }.toList()
            }
            val submitted = CompletableDeferred<String?>()
            ConnectionManager.clientOrNull!!.submitPrompt(StandInGraph.imagePrompt()) { _, id, _, _, _ -> submitted.complete(id) }
            val messages = withTimeout(20_000) { received.await() }
            val promptId = withTimeout(20_000) { submitted.await() }
            // Status messages are dropped so that the expected list holds only execution events.
            // Every other message becomes a short tag, and the start tag records whether its
            // prompt id is the submitted one.
            val kinds = messages.filter { it !is WebSocketMessage.Status }.map {
                when (it) {
                    is WebSocketMessage.ExecutionStart -> "start:${it.promptId == promptId}"
                    is WebSocketMessage.Executing -> "executing:${it.node}"
                    is WebSocketMessage.Progress -> "progress:${it.value}/${it.max}"
                    is WebSocketMessage.PreviewImage -> "preview"
                    is WebSocketMessage.Executed -> "executed:${it.node}:${it.output.has("images")}"
                    else -> it.javaClass.simpleName
                }
            }
            // The trace of imagePrompt's seven nodes: start, a cache notice, nodes 1 to 5 in turn,
            // the two-step sampler's progress 1/2 and 2/2 each followed by a preview, nodes 6 and
            // 7, only node 7 reporting images, and a null executing node to close the run.
            assertEquals(
                listOf(
                    "start:true", "ExecutionCached", "executing:1", "executing:2", "executing:3", "executing:4",
                    "executing:5", "progress:1/2", "preview", "progress:2/2", "preview", "executing:6",
                    "executing:7", "executed:7:true", "executing:null"
                ),
                kinds
            )
        }
    }

    @Test
    fun aWebSocketDroppedByTheServerIsReopenedAsIsOneAfterTheAlertsRetry() = runBlocking {
        StubServer().start().use { stub ->
            StandInGraph.connect(context, stub)
            awaitState { it is WebSocketState.Connected }
            // Watched from another thread: the drop lasts a reconnect delay, whenever the watch starts.
            val drop = async(Dispatchers.Default) { ConnectionManager.webSocketState.first { it !is WebSocketState.Connected } }
            // Restarting the process closes the socket from the server's side, and that is what
            // sets off the reconnect.
            stub.restart()
            // The first state other than Connected must be Reconnecting.
            assertTrue(withTimeout(20_000) { drop.await() } is WebSocketState.Reconnecting)
            awaitState { it is WebSocketState.Connected }
            // A successful reconnect resets the attempt counter to zero.
            assertEquals(0, ConnectionManager.reconnectAttempts)

            // The connection alert's Reconnect: one test, the socket reopened, the alert cleared.
            ConnectionManager.showConnectionAlert(context, ConnectionFailure.NETWORK)
            ConnectionManager.retryConnection(context)
            // first also returns at once if the alert is already null.
            withTimeout(20_000) { ConnectionManager.connectionAlert.first { it == null } }
            // After the retry the manager is not still reconnecting and the socket is open again.
            assertEquals(false, ConnectionManager.isReconnecting.value)
            assertEquals(WebSocketState.Connected, ConnectionManager.webSocketState.value)
        }
    }

    @Test
    fun theServersDataIsKeptAndOpensOfflineOnlyWithMediaOnTheDevice() = runBlocking {
        // The same session runs twice, once per storage mode, under the default server id s1. Only
        // the DEVICE pass may leave data on the device for offline use.
        for (mode in listOf(MediaStorageMode.MEMORY_ONLY, MediaStorageMode.DEVICE)) {
            AppSettings.setMediaStorageMode(context, mode)
            StubServer().start().use { stub ->
                StandInGraph.connect(context, stub)
                withTimeout(10_000) { ConnectionManager.modelCache.first { it.isLoaded } }
                // The connection alert offers going offline only with a cache to go to.
                ConnectionManager.showConnectionAlert(context, ConnectionFailure.NETWORK)
                // With MEMORY_ONLY nothing stays on the device, so the alert has no cache to
                // offer; with DEVICE it has one.
                assertEquals(mode == MediaStorageMode.DEVICE, ConnectionManager.connectionAlert.value!!.hasOfflineCache)
            }
            // Closes the session before the next pass starts a new server on a new port.
            ConnectionManager.disconnect()
        }
        // s2 was never connected, so it has no cache. s1 was saved during the DEVICE pass, so it
        // loads and brings back the models and node types, but no client is created.
        assertFalse(ConnectionManager.loadFromOfflineCache(context, "s2"))
        assertTrue(ConnectionManager.loadFromOfflineCache(context, "s1"))
        assertEquals("s1", ConnectionManager.currentServerId)
        assertEquals(listOf("sd15.safetensors", "sdxl.safetensors"), ConnectionManager.modelCache.value.checkpoints)
        assertTrue(ConnectionManager.nodeTypeRegistry.isPopulated)
        assertEquals(null, ConnectionManager.clientOrNull)
    }

    @Test
    fun switchingToDeviceStorageDuringASessionKeepsItsServersDataAtOnce() = runBlocking {
        AppSettings.setMediaStorageMode(context, MediaStorageMode.MEMORY_ONLY)
        StubServer().start().use { stub ->
            StandInGraph.connect(context, stub)
            withTimeout(10_000) { ConnectionManager.modelCache.first { it.isLoaded } }
            // Under MEMORY_ONLY nothing is stored for s1 when the session starts.
            assertFalse(ConnectionManager.hasOfflineCache(context, "s1"))
            // After the switch the test polls hasOfflineCache every 20 ms for up to 20 seconds, so
            // the data may be written after this call returns.
            assertTrue(SettingsViewModel().applyMediaStorageMode(context, MediaStorageMode.DEVICE))
            withTimeout(20_000) { while (!ConnectionManager.hasOfflineCache(context, "s1")) delay(20) }
        }
    }
}
