/*
 * Loads video data and frames through InMemoryVideo, which opens content, file and in-memory URIs.
 * readBytes copies a stream into memory in 64 KiB reads and stops once the cap is passed. retrieve
 * wraps a MediaMetadataRetriever in set-source, read and release, logging failures. frame builds
 * on it to grab one frame at a chosen time, which lastFrame and firstFrame supply as the duration
 * or zero.
 */
package sh.hnet.comfychair.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import sh.hnet.comfychair.cache.InMemoryVideo

/** Reading a video's bytes with a size cap, and its first or last frame (blocking; call off the main thread). */
object VideoFrames {
    /**
     * TooLarge and Unreadable let callers tell an oversized video from one that couldn't be opened
     * or read.
     */
    sealed class ReadResult {
        class Ok(val bytes: ByteArray) : ReadResult()
        data object TooLarge : ReadResult()
        data object Unreadable : ReadResult()
    }

    /** The bytes at [uri] (content, file or in-memory), or TooLarge past [maxBytes]. */
    fun readBytes(context: Context, uri: Uri, maxBytes: Long): ReadResult = try {
        // A null stream means the URI couldn't be opened, which gives Unreadable.
        InMemoryVideo.openInputStream(context, uri)?.use { input ->
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                total += n
                // The check comes before writing, so no more than maxBytes are ever buffered, and
                // returning from inside use still closes the stream. With maxBytes of 100 000 and
                // full 64 KiB reads, the second read (total 131 072) returns TooLarge.
                if (total > maxBytes) return ReadResult.TooLarge
                out.write(buffer, 0, n)
            }
            ReadResult.Ok(out.toByteArray())
        } ?: ReadResult.Unreadable
    } catch (e: Exception) {
        DebugLogger.w("VideoFrames", "Video could not be read: ${Obfuscator.error(e)}")
        ReadResult.Unreadable
    }

    /** What [read] takes from a retriever that [setSource] opened; null (logged) when the video can't be read. */
    fun <T> retrieve(setSource: (MediaMetadataRetriever) -> Unit, read: (MediaMetadataRetriever) -> T): T? {
        val retriever = MediaMetadataRetriever()
        return try {
            // Errors from setting the source and from reading are both logged by class name and
            // become null. release runs on every path, including a normal return.
            setSource(retriever)
            read(retriever)
        } catch (e: Exception) {
            DebugLogger.w("VideoFrames", "Video could not be read: ${Obfuscator.error(e)}")
            null
        } finally {
            retriever.release()
        }
    }

    private fun frame(setSource: (MediaMetadataRetriever) -> Unit, atUs: (MediaMetadataRetriever) -> Long): Bitmap? =
        retrieve(setSource) {
            val us = atUs(it)
            // OPTION_CLOSEST decodes the frame nearest the time; if that gives null, the nearest
            // sync frame is tried.
            it.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: it.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        }

    /** The last frame of the video in [bytes]. */
    fun lastFrame(bytes: ByteArray): Bitmap? = frame({ it.setDataSource(InMemoryVideo.ByteArrayMediaDataSource(bytes)) }) {
        // The duration is in milliseconds but getFrameAtTime takes microseconds, so 5 000 ms
        // becomes 5 000 000 µs. A missing duration falls back to 0, the first frame.
        val durationMs = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        durationMs * 1000
    }

    /** The first frame of the video at [uri], scaled so that its longer side is at most [maxPx]. */
    fun firstFrame(context: Context, uri: Uri, maxPx: Int): Bitmap? {
        val frame = frame({ InMemoryVideo.setDataSource(it, context, uri) }) { 0L } ?: return null
        val longer = maxOf(frame.width, frame.height)
        // A frame already within the bound is returned as the same bitmap, unscaled.
        if (longer <= maxPx) return frame
        // A 1920×1080 frame with maxPx 512 scales by 512/1920 to 512×288. coerceAtLeast(1) keeps a
        // very thin side from rounding to zero.
        val scale = maxPx.toFloat() / longer
        return Bitmap.createScaledBitmap(
            frame, (frame.width * scale).toInt().coerceAtLeast(1), (frame.height * scale).toInt().coerceAtLeast(1), true
        )
    }
}
