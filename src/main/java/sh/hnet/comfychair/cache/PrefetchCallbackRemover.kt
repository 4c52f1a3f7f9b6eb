/*
 * Removes one registered callback from a shared list under that list's lock, whatever the
 * completion cause.
 */
package sh.hnet.comfychair.cache

class PrefetchCallbackRemover(
    private val callbacks: MutableList<() -> Unit>,
    private val callback: () -> Unit
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        synchronized(callbacks) {
            callbacks.remove(callback)
        }
    }
}
