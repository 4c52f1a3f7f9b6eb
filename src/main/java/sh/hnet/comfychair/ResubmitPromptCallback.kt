package sh.hnet.comfychair

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import sh.hnet.comfychair.util.DebugLogger

/**
 * Reports whether a resubmit was accepted (i.e. the body carried a non-empty
 * `prompt_id`) and passes the new id on; null on any failure.
 */
internal class ResubmitPromptCallback(private val callback: (Boolean, String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        DebugLogger.w("API", "Resubmitting failed: ${e.javaClass.simpleName}")
        callback(false, null)
    }
    override fun onResponse(call: Call, response: Response) = response.use {
        val newPromptId = if (response.isSuccessful) {
            try {
                // optString yields "" when prompt_id is absent, and takeIf turns that into null,
                // so a 2xx without an id counts as a failed resubmit.
                JSONObject(response.body.string()).optString("prompt_id").takeIf(String::isNotEmpty)
            } catch (e: Exception) { null }
        } else {
            DebugLogger.w("API", "Resubmitting failed: ${response.code}")
            null
        }
        callback(newPromptId != null, newPromptId)
    }
}
