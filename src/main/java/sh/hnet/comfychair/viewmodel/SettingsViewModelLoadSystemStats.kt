/*
 * Bridges the client's callback-based system stats request into a suspending call.
 */
package sh.hnet.comfychair.viewmodel

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject
import sh.hnet.comfychair.ComfyUIClient

/**
 * Resumes with whatever the callback passes, which may be null.
 */
internal suspend fun fetchSystemStats(client: ComfyUIClient): JSONObject? =
    suspendCoroutine { cont -> client.getSystemStats { cont.resume(it) } }
