package sh.hnet.comfychair.ui.components.generation

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaCacheKey
import sh.hnet.comfychair.ui.components.loadResultBitmap
import sh.hnet.comfychair.util.GenerationMetadata
import sh.hnet.comfychair.util.GenerationMetadataLoader
import sh.hnet.comfychair.util.GenerationOutput
import sh.hnet.comfychair.util.MediaExport

/**
 * Type-specific behaviour for a generation result. The factories encapsulate
 * the image/video differences (where the bytes come from) in one place.
 */
class ResultMedia(
    val isVideo: Boolean,
    /** Save this result to the gallery; returns whether it was saved. */
    val saveToGallery: suspend (Context) -> Boolean,
    /** Share this result as a file; returns a content Uri, or null. */
    val shareFile: suspend (Context) -> Uri?,
    /** Parse this result's embedded metadata, or null when details are not available. */
    val loadDetails: (suspend (Context) -> GenerationMetadata?)?
) {
    /**
     * image() gives no details loader for a null or empty filename, and fills a missing subfolder
     * with "" and a missing type with "output".
     */
    companion object {
        /**
         * An image result. {@code filename} (if non-empty) lets image details be
         * loaded from the server-side file.
         */
        fun image(bitmap: Bitmap, filename: String?, subfolder: String?, type: String?): ResultMedia =
            ResultMedia(
                isVideo = false,
                saveToGallery = { context -> MediaExport.saveImage(context, bitmap) },
                shareFile = { context -> MediaExport.shareFile(context, bitmap) },
                loadDetails = if (filename.isNullOrEmpty()) null else { _ ->
                    GenerationMetadataLoader.fromServerFile(filename, subfolder ?: "", type ?: "output", false)
                }
            )

        /** A video result — saves, shares and parses metadata from {@code videoUri}. */
        fun video(videoUri: Uri, galleryPrefix: String): ResultMedia =
            ResultMedia(
                isVideo = true,
                saveToGallery = { context -> MediaExport.saveVideo(context, videoUri, galleryPrefix) },
                shareFile = { context -> MediaExport.shareFile(context, videoUri) },
                loadDetails = { context -> GenerationMetadataLoader.fromVideo(context, videoUri) }
            )

        /**
         * A result from generation output. Images use {@code preloaded} or load via
         * {@link loadResultBitmap}; videos read their bytes through the shared media cache.
         */
        fun output(output: GenerationOutput, galleryPrefix: String, preloaded: Bitmap? = null): ResultMedia {
            if (!output.isVideo) {
                // Images return here; everything below handles video output only.
                val load: suspend () -> Bitmap? = { preloaded ?: loadResultBitmap(output) }
                // Unlike image(), details are always offered here, even if output.filename is
                // empty.
                return ResultMedia(
                    isVideo = false,
                    saveToGallery = { context -> load()?.let { MediaExport.saveImage(context, it) } ?: false },
                    shareFile = { context -> load()?.let { MediaExport.shareFile(context, it) } },
                    loadDetails = { _ ->
                        GenerationMetadataLoader.fromServerFile(output.filename, output.subfolder, output.type, false)
                    }
                )
            }
            // The key pairs promptId with filename, so equal filenames from different prompts get
            // separate cache entries.
            val key = MediaCacheKey(output.promptId, output.filename)
            // Bytes are fetched lazily on each action rather than up front. A null result makes
            // saving report false, sharing return null and details come back null.
            val bytes: suspend () -> ByteArray? = {
                MediaCache.fetchVideoBytes(key, output.subfolder, output.type)
            }
            return ResultMedia(
                isVideo = true,
                saveToGallery = { context -> bytes()?.let { MediaExport.saveVideo(context, it, galleryPrefix) } ?: false },
                shareFile = { context -> bytes()?.let { MediaExport.shareFile(context, it) } },
                loadDetails = { _ -> bytes()?.let { GenerationMetadataLoader.parse(it, true) } }
            )
        }
    }
}
