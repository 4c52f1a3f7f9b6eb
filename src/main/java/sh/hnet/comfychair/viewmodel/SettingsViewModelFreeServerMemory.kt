/*
 * Bridges the client's callback-based memory release into a suspending call.
 */
package sh.hnet.comfychair.viewmodel

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import sh.hnet.comfychair.ComfyUIClient

/**
 * Suspends until the freeMemory callback resumes it with that Boolean result.
 */
internal suspend fun freeServerMemory(client: ComfyUIClient, unloadModelsOnly: Boolean): Boolean = suspendCoroutine { cont ->
    client.freeMemory(unloadModelsOnly) { cont.resume(it) }
}
