package sh.hnet.comfychair

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Resolves a GET request to a [ComfyUIClient.TextResult], closing the response on every path.
 */
internal class GetTextCallback(
    private val continuation: CancellableContinuation<ComfyUIClient.TextResult>,
    private val maxBytes: Long
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resume(ComfyUIClient.TextResult.Failed(e.message))
    }

    override fun onResponse(call: Call, response: Response) {
        val result = response.use { resp ->
            // Bounded read: buffering one byte past the limit reveals an oversized body
            // before any of it is decoded.
            val body = resp.body
            if (!resp.isSuccessful) ComfyUIClient.TextResult.HttpError(resp.code)
            else try {
                val source = body.source()
                // Example: with maxBytes = 1024, request(1025) returns true only once 1025 bytes
                // are buffered, so a body of exactly 1024 bytes is still accepted.
                if (source.request(maxBytes + 1)) ComfyUIClient.TextResult.TooLarge
                else ComfyUIClient.TextResult.Ok(source.readUtf8())
            } catch (e: IOException) {
                ComfyUIClient.TextResult.Failed(e.message)
            }
        }
        // The waiting caller may have been cancelled while the body was read; in that case the
        // result is dropped.
        if (continuation.isActive) continuation.resume(result)
    }
}
