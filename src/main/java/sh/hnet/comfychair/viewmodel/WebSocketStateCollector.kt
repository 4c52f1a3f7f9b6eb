/*
 * Mirrors each WebSocket state into the view model's connection status. While a generation runs,
 * reconnection checks the server for completion, reconnecting saves state and dispatches a
 * lost-connection event, and failure shows an alert.
 */
package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector

import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.connection.WebSocketState
import sh.hnet.comfychair.util.DebugLogger

internal class WebSocketStateCollector(private val model: GenerationViewModel) : FlowCollector<WebSocketState> {
    override suspend fun emit(state: WebSocketState) { when (state) {
        is WebSocketState.Connected -> {
            model._connectionStatus.value = ConnectionStatus.CONNECTED
            // Only an in-progress generation needs checking; the server is asked whether it
            // finished while the socket was down.
            if (model._generationState.value.isGenerating) {
                DebugLogger.d("Generation", "WebSocket reconnected, checking for completion")
                model.checkServerForCompletion()
            }
        }
        is WebSocketState.Connecting -> {
            model._connectionStatus.value = ConnectionStatus.CONNECTING
        }
        is WebSocketState.Reconnecting -> {
            model._connectionStatus.value = ConnectionStatus.RECONNECTING
            if (model._generationState.value.isGenerating) {
                // Saving is skipped when no application context is held, but the event is still
                // dispatched.
                model.applicationContext?.let { model.saveGenerationState(it) }
                model.dispatchEvent(GenerationEvent.ConnectionLostDuringGeneration)
            }
        }
        is WebSocketState.Failed -> {
            model._connectionStatus.value = ConnectionStatus.FAILED
            if (model._generationState.value.isGenerating) {
                // The alert needs a context and is shown only mid-generation, using the failure
                // type carried by the state.
                model.applicationContext?.let { ConnectionManager.showConnectionAlert(it, state.failureType) }
            }
        }
        is WebSocketState.Disconnected -> {
            model._connectionStatus.value = ConnectionStatus.DISCONNECTED
        }
    } }
}
