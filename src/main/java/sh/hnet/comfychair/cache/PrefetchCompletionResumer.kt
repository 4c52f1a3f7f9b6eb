/*
 * Wakes the coroutine held in the continuation by resuming it with Unit when invoked.
 */
package sh.hnet.comfychair.cache

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class PrefetchCompletionResumer(
    private val continuation: CancellableContinuation<Unit>
) : () -> Unit {
    override fun invoke() {
        continuation.resume(Unit)
    }
}
