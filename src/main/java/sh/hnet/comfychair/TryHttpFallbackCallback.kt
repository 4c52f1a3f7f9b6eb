/*
 * Turns a plain-HTTP probe into one report whose first argument is always false. A reachable HTTP
 * endpoint is reported as INSECURE_FALLBACK with a null message, and everything else is reported
 * as NETWORK with a message.
 */
package sh.hnet.comfychair

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import sh.hnet.comfychair.connection.CertificateIssue
import sh.hnet.comfychair.connection.ConnectionFailure
import sh.hnet.comfychair.util.DebugLogger

/**
 * Maps the plain-HTTP reachability probe on the OkHttp worker thread to a single report,
 * flagging the transport as insecure-but-reachable whenever HTTP answers, authenticated
 * or not.
 */
internal class TryHttpFallbackCallback(
    private val callback: (Boolean, String?, CertificateIssue, ConnectionFailure) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(false, "Connection failed: ${e.message}", CertificateIssue.NONE, ConnectionFailure.NETWORK)
    }

    override fun onResponse(call: Call, response: Response) {
        // HTTP counts as answering on a 401 or 403 without reading the body, or on a 2xx body
        // whose system object has an os key. A non-JSON body counts as no answer.
        val answers = response.use { resp ->
            (resp.code == 401 || resp.code == 403) || (resp.isSuccessful && try {
                JSONObject(resp.body.string()).optJSONObject("system")?.has("os") == true
            } catch (e: Exception) {
                false
            })
        }
        if (answers) {
            DebugLogger.w("API", "HTTPS failed for an endpoint that used HTTPS before; HTTP responds")
            callback(false, null, CertificateIssue.NONE, ConnectionFailure.INSECURE_FALLBACK)
        } else {
            // Any other outcome, such as a 404, a 500, or a 2xx reply without system.os, becomes a
            // generic network failure.
            callback(false, "Connection failed: HTTPS unavailable", CertificateIssue.NONE, ConnectionFailure.NETWORK)
        }
    }
}
