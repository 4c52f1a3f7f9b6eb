/*
 * Handles the result of a one-off connection test for a session. Stale callbacks are dropped. A
 * passed test resets the attempt count, reopens the WebSocket and waits up to ten seconds for its
 * final state. A failed test records a Failed state with the message and failure type. Both paths
 * clear the reconnecting flag.
 */
package sh.hnet.comfychair.connection

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull
import sh.hnet.comfychair.R
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.DebugLogger

/**
 * Finishes a test-connect callback: on success connects the WebSocket, on failure surfaces the error.
 */
suspend fun retrySingleAttemptResult(
    sessionId: Long,
    success: Boolean,
    failureType: ConnectionFailure,
    context: Context,
    errorMessage: String
) {
    // A callback from an invalidated session returns before touching shared state, so it cannot
    // overwrite a newer connection attempt.
    if (!ConnectionManager.isSessionValid(sessionId)) {
        DebugLogger.d("Connection", "retrySingleAttempt: ignoring stale callback (session $sessionId)")
        return
    }
    DebugLogger.d("Connection", "retrySingleAttempt: testConnection callback - success=$success, failureType=$failureType")

    if (success) {
        DebugLogger.i("Connection", "Single retry succeeded, opening WebSocket")
        // Reset attempts before reopening WebSocket
        ConnectionManager.reconnectAttempts = 0
        ConnectionManager.openWebSocket()

        // Wait for WebSocket to connect (up to 10 seconds), then dismiss dialog
        val connected = withTimeoutOrNull(10000) {
            ConnectionManager.awaitFinalState()
        }
        ConnectionManager._isReconnecting.value = false

        // Only Connected clears the alert; a timeout or any other final state reports a reconnect
        // failure.
        if (connected is WebSocketState.Connected) {
            DebugLogger.i("Connection", "WebSocket connected, clearing dialog")
            ConnectionManager.clearConnectionAlert()
        } else {
            DebugLogger.w("Connection", "WebSocket failed to connect after successful HTTP test")
            // HTTP works but WebSocket failed - show error
            AppErrors.report(context, R.string.error_reconnect_failed)
        }
    } else {
        ConnectionManager._isReconnecting.value = false
        DebugLogger.w("Connection", "Single retry failed: $failureType")
        ConnectionManager._webSocketState.value = WebSocketState.Failed(errorMessage, failureType)
        AppErrors.report(context, R.string.error_reconnect_failed)
    }
}
