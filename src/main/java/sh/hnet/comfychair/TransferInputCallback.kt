/*
 * Maps an upload outcome to one callback carrying success, the stored file name, an error message
 * and a failure kind. Every path first cancels the watchdog job, so it cannot go on running after
 * the call has finished. A failure on a cancelled call is reported as STALLED, and other failures
 * are reported as NETWORK.
 */
package sh.hnet.comfychair

import java.io.IOException
import kotlinx.coroutines.Job
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import sh.hnet.comfychair.connection.ConnectionFailure
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator

/**
 * Maps an upload response on the OkHttp worker thread and cancels the watchdog
 * that enforces the stall timeout for the transfer.
 */
internal class TransferInputCallback(
    private val watchdogJob: Job,
    private val callback: (Boolean, String?, String?, ConnectionFailure) -> Unit,
    private val client: ComfyUIClient,
    private val filename: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        watchdogJob.cancel()
        // OkHttp delivers a cancelled call through onFailure, so isCanceled is what tells a
        // cancellation apart from an ordinary transport error.
        if (call.isCanceled()) {
            DebugLogger.w("API", "Upload stalled")
            val stalledMessage = client.context?.getString(R.string.error_upload_stalled) ?: "Upload stalled"
            callback(false, null, stalledMessage, ConnectionFailure.STALLED)
        } else {
            DebugLogger.e("API", "Upload failed: ${Obfuscator.error(e)}")
            callback(false, null, "Upload failed: ${e.message}", ConnectionFailure.NETWORK)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // This happens before the body is read. Once the request bytes are all written, progress
        // stops, and a running watchdog could cancel the call while the response is still being
        // consumed.
        watchdogJob.cancel()
        response.use {
            if (response.isSuccessful) {
                try {
                    // Prefer the name the server reports; fall back to the requested one.
                    val name = JSONObject(response.body.string()).optString("name", filename)
                    DebugLogger.i("API", "Upload successful")
                    callback(true, name, null, ConnectionFailure.NONE)
                } catch (e: Exception) {
                    DebugLogger.e("API", "Failed to parse upload response: ${Obfuscator.error(e)}")
                    callback(false, null, "Failed to parse response: ${e.message}", ConnectionFailure.NETWORK)
                }
            } else if (response.code == 401 || response.code == 403) {
                // A 401 or 403 maps to AUTHENTICATION, with the localized text when a context is
                // available and a fixed English message otherwise.
                DebugLogger.e("API", "Upload auth error: ${response.code}")
                callback(false, null, client.context?.getString(R.string.error_auth_unauthorized) ?: "Authentication failed", ConnectionFailure.AUTHENTICATION)
            } else {
                DebugLogger.e("API", "Upload error: ${response.code}")
                // Any other non-2xx status reports only its code, and the body is not read.
                callback(false, null, "Server error: ${response.code}", ConnectionFailure.NETWORK)
            }
        }
    }
}
