/*
 * The WebSocket's lifecycle states as ConnectionManager publishes them. Only Failed carries data,
 * the failure kind and its message; Reconnecting covers both the backoff wait and the reopen.
 */
package sh.hnet.comfychair.connection

/** The state of the session's WebSocket. */
sealed class WebSocketState {
    data object Disconnected : WebSocketState()
    data object Connecting : WebSocketState()
    data object Connected : WebSocketState()
    data object Reconnecting : WebSocketState()
    data class Failed(val message: String, val failureType: ConnectionFailure) : WebSocketState()
}
