package sh.hnet.comfychair.cache

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import sh.hnet.comfychair.util.DebugLogger

/**
 * Snapshots the dirty bitmap and video keys, fans out a disk write for
 * every key, awaits them all and logs the success and failure counts.
 */
internal suspend fun CoroutineScope.persistToDiskLocked(context: Context, serverId: String) {
    // Snapshots let jobs remove keys from the dirty sets during the loop; keys marked dirty after
    // this wait for the next flush.
    val dirtyBitmapKeys = MediaStateHolder.dirtyBitmaps.toList()
    val dirtyVideoKeys = MediaStateHolder.dirtyVideos.toList()

    // Every write starts before any is awaited, so bitmap and video writes run concurrently.
    val bitmapJobs = dirtyBitmapKeys.map { key ->
        async { persistBitmapJob(key, context, serverId) }
    }
    val videoJobs = dirtyVideoKeys.map { key ->
        async { persistVideoJob(key, context, serverId) }
    }

    val bitmapResults = bitmapJobs.awaitAll()
    val videoResults = videoJobs.awaitAll()

    val bitmapOk = bitmapResults.count { it }
    val bitmapFail = bitmapResults.count { !it }
    val videoOk = videoResults.count { it }
    val videoFail = videoResults.count { !it }
    val suffix = "bitmaps: $bitmapOk OK, $bitmapFail failed; videos: $videoOk OK, $videoFail failed"
    DebugLogger.i("MediaState", "persistToDisk DONE ($suffix)")
}
