package sh.hnet.comfychair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Call
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.ProgressTrackingRequestBody

/**
 * Watches an in-flight upload via the [ProgressTrackingRequestBody], cancelling the
 * request when no bytes are written for longer than the stall timeout.
 */
internal suspend fun CoroutineScope.watchUploadStall(
    progressBody: ProgressTrackingRequestBody,
    call: Call
) {
    while (isActive) {
        delay(5000) // Check every 5 seconds
        // With a 5 s poll and a 30 s limit, a stall is caught between 30 and 35 s after the last
        // write.
        if (System.currentTimeMillis() - progressBody.lastProgressTime > 30000) {
            DebugLogger.w("API", "Upload stalled - cancelling")
            call.cancel()
            // One cancel is enough; the upload callback then sees a cancelled call and reports the
            // stall.
            break
        }
    }
}
