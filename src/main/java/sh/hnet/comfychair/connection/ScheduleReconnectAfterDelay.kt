package sh.hnet.comfychair.connection

import kotlinx.coroutines.delay
import sh.hnet.comfychair.util.DebugLogger

/**
 * Sleeps for the given delay, then attempts the reconnect unless the session was invalidated.
 */
suspend fun scheduleReconnectAfterDelay(delayMs: Long, sessionId: Long) {
    delay(delayMs)

    // Checked after sleeping, since the session may be invalidated during the delay.
    if (ConnectionManager.isSessionValid(sessionId)) {
        ConnectionManager.reconnectWebSocket(sessionId)
    } else {
        DebugLogger.d("Connection", "scheduleReconnect: cancelled (session invalidated)")
    }
}
