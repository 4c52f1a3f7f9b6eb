package sh.hnet.comfychair.ui.components

import android.graphics.Bitmap

/** Media picked as a source input. */
sealed interface SourceMedia {
    /** A still image held as a bitmap. */
    class Image(val bitmap: Bitmap) : SourceMedia

    /** A video held as raw [bytes]. */
    class Video(val bytes: ByteArray) : SourceMedia

    /** A video that is too large to use. */
    data object TooLargeVideo : SourceMedia
}
