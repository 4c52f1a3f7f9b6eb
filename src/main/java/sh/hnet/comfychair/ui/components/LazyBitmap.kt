/*
 * Gives a bitmap for a media cache key, showing a cached one at once and otherwise loading it in
 * the background. State is remembered per key string, so a new key starts fresh. The loader waits
 * on any running prefetch before fetching, and the caller gets the current snapshot on each
 * recomposition.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaCacheKey

@Composable
fun rememberLazyBitmap(
    cacheKey: MediaCacheKey,
    isVideo: Boolean,
    subfolder: String,
    type: String
): LazyBitmapState {
    // isLoading starts true only when the cache held nothing for this key.
    val state = remember(cacheKey.keyString) {
        val cached = MediaCache.getBitmap(cacheKey)
        mutableStateOf(LazyBitmapState(bitmap = cached, isLoading = cached == null))
    }

    LaunchedEffect(cacheKey.keyString) {
        if (state.value.bitmap != null) return@LaunchedEffect

        // Waiting on a running prefetch reuses its result; if it left nothing cached, the code
        // falls through to a fetch.
        if (MediaCache.isPrefetchInProgress(cacheKey)) {
            MediaCache.awaitPrefetchCompletion(cacheKey)
            val cachedAfterPrefetch = MediaCache.getBitmap(cacheKey)
            if (cachedAfterPrefetch != null) {
                state.value = LazyBitmapState(bitmap = cachedAfterPrefetch, isLoading = false)
                return@LaunchedEffect
            }
        }

        // Loading ends whatever the fetch returns, so a null result leaves the bitmap null with
        // isLoading false.
        val result = MediaCache.fetchBitmap(cacheKey, isVideo, subfolder, type)
        state.value = LazyBitmapState(bitmap = result, isLoading = false)
    }

    return state.value
}
