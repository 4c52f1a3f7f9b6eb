package sh.hnet.comfychair.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Prefetch loop body: drain [MediaCache.prefetchQueue] until the scope is cancelled.
 * Each item is skipped if already cached, then downloaded: videos go through
 * [MediaCache.fetchVideoUri] when an application context is available, otherwise through
 * [MediaCache.fetchVideoBytes]; images are fetched at their priority. The key is marked
 * in-progress while active.
 */
internal suspend fun runPrefetchWorker(scope: CoroutineScope) {
    while (scope.isActive) {
        val request = MediaCache.prefetchQueue.poll()

        if (request == null) {
            // delay suspends, so cancellation of the scope is also noticed here while the queue
            // stays empty.
            delay(100) // no work available, wait briefly before checking again
            continue
        }

        val keyString = request.key.keyString

        // skip if already cached
        if (MediaCache.isCached(request.key, request.isVideo)) {
            // Cached items are never marked in-progress, so there is nothing to notify for them.
            continue
        }

        // skip if already in progress
        if (!MediaCache.inProgressKeys.add(keyString)) {
            // Returning before the try means finally never removes a key that another worker still
            // holds.
            continue
        }

        // Entered only after this loop added the key; finally clears it even when a fetch throws.
        try {
            val priority = request.priority.value

            if (request.isVideo) {
                val context = MediaCache.applicationContext
                if (context != null) {
                    MediaCache.fetchVideoUri(
                        request.key,
                        request.subfolder,
                        request.type,
                        context
                    )
                } else {
                    MediaCache.fetchVideoBytes(
                        request.key,
                        request.subfolder,
                        request.type
                    )
                }
            } else {
                MediaCache.fetchImage(request.key, request.subfolder, request.type, priority)
            }
        } finally {
            // mark as no longer in-progress and notify anyone waiting on completion
            MediaCache.inProgressKeys.remove(keyString)
            // Runs after removal, so anyone woken here no longer sees the key as in progress.
            MediaCache.notifyPrefetchComplete(keyString)
        }
    }
}
