/*
 * Sends a JSON ping over the client every 30 seconds while the coroutine is active and the
 * WebSocket state stays Connected.
 */
package sh.hnet.comfychair.connection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Pings the server while the WebSocket stays connected.
 */
suspend fun CoroutineScope.runKeepalive() {
    while (isActive && ConnectionManager._webSocketState.value is WebSocketState.Connected) {
        delay(30000) // Wait 30 seconds
        // The state is checked again because the socket may drop during the wait.
        if (ConnectionManager._webSocketState.value is WebSocketState.Connected) {
            ConnectionManager._client?.sendWebSocketMessage("{\"type\":\"ping\"}")
        }
    }
}
