package sh.hnet.comfychair.viewmodel

import kotlinx.coroutines.flow.FlowCollector

import sh.hnet.comfychair.connection.WebSocketMessage

// Forwards each incoming WebSocket message to the view model.
internal class WebSocketMessageCollector(private val model: GenerationViewModel) : FlowCollector<WebSocketMessage> {
    /**
     * Flow collection is sequential, so messages are handled one at a time in arrival order.
     */
    override suspend fun emit(message: WebSocketMessage) { model.handleWebSocketMessage(message) }
}
