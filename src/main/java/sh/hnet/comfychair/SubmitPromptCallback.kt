/*
 * Turns a prompt submission outcome into one callback carrying success, prompt id, error text,
 * failure kind and node validation descriptions. Transport errors and unparsable 2xx bodies report
 * NETWORK. A 401 or 403 reports AUTHENTICATION, with the localized text when a context is present.
 * Any other status builds its message from the server's error field and node_errors.
 */
package sh.hnet.comfychair

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import sh.hnet.comfychair.connection.ConnectionFailure
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.NodeErrors
import sh.hnet.comfychair.util.Obfuscator

/**
 * Maps a prompt submission response on the OkHttp worker thread, then forwards the parsed
 * result (with its `node_errors` descriptions) to the caller. The client is needed only for
 * the localized authentication message.
 */
internal class SubmitPromptCallback(
    private val callback: (Boolean, String?, String?, ConnectionFailure, List<String>) -> Unit,
    private val client: ComfyUIClient
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        DebugLogger.e("API", "Submit failed: ${Obfuscator.error(e)}")
        callback(false, null, "Failed to submit prompt: ${e.message}", ConnectionFailure.NETWORK, emptyList())
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // The body is read once before branching, so the success parse and the error-message
            // path share the same string, and use closes the response afterwards.
            val responseString = response.body.string()
            if (response.isSuccessful) {
                try {
                    val json = JSONObject(responseString)
                    // optString yields an empty string when prompt_id is absent, so a 2xx reply
                    // without an id is still reported as success.
                    val promptId = json.optString("prompt_id")
                    DebugLogger.i("API", "Prompt submitted (promptId: ${Obfuscator.promptId(promptId)})")
                    // On an accepted submission, node_errors entries are logged and passed on in
                    // the list rather than turned into a failure.
                    val skipped = NodeErrors.describe(json.optJSONObject("node_errors"))
                    skipped.forEach { DebugLogger.w("API", "Skipped by validation: $it") }
                    callback(true, promptId, null, ConnectionFailure.NONE, skipped)
                } catch (e: Exception) {
                    DebugLogger.e("API", "Failed to parse submit response: ${Obfuscator.error(e)}")
                    callback(false, null, "Failed to parse response: ${e.message}", ConnectionFailure.NETWORK, emptyList())
                }
            } else if (response.code == 401 || response.code == 403) {
                // The status alone decides this branch and the body is ignored.
                DebugLogger.e("API", "Authentication error ${response.code}")
                callback(false, null, client.context?.getString(R.string.error_auth_unauthorized) ?: "Authentication failed", ConnectionFailure.AUTHENTICATION, emptyList())
            } else {
                val errorMessage = try {
                    val json = JSONObject(responseString)
                    val errorObj = json.optJSONObject("error")
                    // Prefers error.message, then a top-level error string, then empty. Example:
                    // if error.message is "Prompt invalid" and describe returns two entries, the
                    // result is three lines joined by newlines, and empty parts are dropped.
                    val base = errorObj?.optString("message") ?: json.optString("error", "")
                    val inputs = NodeErrors.describe(json.optJSONObject("node_errors"), true)
                    DebugLogger.e("API", "Validation failed: ${inputs.size} input(s)")
                    (listOf(base) + inputs).filter { it.isNotEmpty() }.joinToString("\n")
                } catch (e: Exception) {
                    // A non-JSON error body is passed through, cut to its first 500 characters.
                    responseString.take(500)
                }
                DebugLogger.e("API", "Server error ${response.code}")
                callback(false, null, "Server error ${response.code}: $errorMessage", ConnectionFailure.NETWORK, emptyList())
            }
        }
    }
}
