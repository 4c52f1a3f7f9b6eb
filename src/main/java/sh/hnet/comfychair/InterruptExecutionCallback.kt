/*
 * Turns the outcome of an interrupt request into one boolean for the caller, and logs the outcome
 * of each path.
 */
package sh.hnet.comfychair

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator

/**
 * Reports whether the interrupt request succeeded; a transport failure reports false.
 */
internal class InterruptExecutionCallback(private val callback: (Boolean) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        DebugLogger.e("API", "Interrupt failed: ${Obfuscator.error(e)}")
        callback(false)
    }
    override fun onResponse(call: Call, response: Response) = response.use {
        if (response.isSuccessful) DebugLogger.i("API", "Interrupt successful")
        else DebugLogger.w("API", "Interrupt failed: ${response.code}")
        // The caller is invoked once per request. It gets true only for a 2xx status, and false
        // for any other code or, via onFailure, for a transport error.
        callback(response.isSuccessful)
    }
}
