/*
 * Fills caller-owned Compose states with a preview frame and the video's size; a failure while
 * reading is logged and leaves all three states unchanged.
 */
package sh.hnet.comfychair.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.compose.runtime.MutableState

import sh.hnet.comfychair.cache.InMemoryVideo
import sh.hnet.comfychair.util.DebugLogger

/**
 * Opens the video through [InMemoryVideo], reads a preview frame and the video dimensions
 * from [MediaMetadataRetriever] (falling back to the frame's [Bitmap] size if metadata is missing).
 */
internal fun loadVideoMetadata(
    context: Context,
    videoUri: Uri,
    thumbnail: MutableState<Bitmap?>,
    videoWidth: MutableState<Int?>,
    videoHeight: MutableState<Int?>,
) {
    try {
        val retriever = MediaMetadataRetriever()
        InMemoryVideo.setDataSource(retriever, context, videoUri)
        // Time 0 with OPTION_CLOSEST_SYNC asks for the sync frame nearest the start; a null frame
        // also drops it as a size fallback.
        val frame: Bitmap? = retriever.getFrameAtTime(
            0L,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
        )
        val metaW: Int? = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull()
        val metaH: Int? = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull()
        // Example: no metadata width and a 1280x720 frame give w = 1280; with neither, 0 is
        // stored, not null.
        val w: Int = metaW ?: frame?.width ?: 0
        val h: Int = metaH ?: frame?.height ?: 0
        retriever.release()

        // An existing thumbnail is kept, while width and height are overwritten on every
        // successful call.
        if (thumbnail.value == null) {
            thumbnail.value = frame
        }
        videoWidth.value = w
        videoHeight.value = h
    } catch (e: Exception) {
        DebugLogger.w("VideoPlayer", "Video metadata could not be read: ${e.javaClass.simpleName}")
    }
}
