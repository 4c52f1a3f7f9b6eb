/*
 * Adapts bitmaps, video URIs and video byte arrays to one writer shape, a function that fills an
 * OutputStream. It hands that writer with a Kind to saveToGallery or shareFile, which decide where
 * the bytes land. Kind carries the extension, MIME type, gallery folder and MediaStore collection
 * for each media type. startShare and shareChooser build the send intent for URIs such as those
 * the share calls return.
 */
package sh.hnet.comfychair.util

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import sh.hnet.comfychair.cache.InMemoryVideo

/**
 * Saving results to the device's gallery (MediaStore) and sharing them through the FileProvider;
 * the bodies are [saveToGallery] and [shareFile] beside this file.
 */
object MediaExport {
    private const val DEFAULT_PREFIX = "ComfyChair"

    /**
     * IMAGE files are PNGs under Pictures/ComfyChair and VIDEO files are MP4s under
     * Movies/ComfyChair, both in the primary external volume's collection.
     */
    enum class Kind(val extension: String, val mimeType: String, val relativePath: String, val collection: Uri) {
        IMAGE(
            "png", "image/png", "${Environment.DIRECTORY_PICTURES}/ComfyChair",
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        ),
        VIDEO(
            "mp4", "video/mp4", "${Environment.DIRECTORY_MOVIES}/ComfyChair",
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        ),
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores the quality argument of 100.
     */
    private fun Bitmap.writer(): (java.io.OutputStream) -> Unit = { compress(Bitmap.CompressFormat.PNG, 100, it) }

    /**
     * The writer opens the stream only when it is invoked. error() throws IllegalStateException
     * into the caller's write step when the URI can't be opened.
     */
    private fun uriWriter(context: Context, uri: Uri): (java.io.OutputStream) -> Unit = { out ->
        InMemoryVideo.openInputStream(context, uri)?.use { it.copyTo(out) } ?: error("Video could not be opened")
    }

    suspend fun saveImage(context: Context, bitmap: Bitmap, namePrefix: String = DEFAULT_PREFIX): Boolean =
        saveToGallery(context, Kind.IMAGE, bitmap.writer(), namePrefix)

    suspend fun saveVideo(context: Context, uri: Uri, namePrefix: String = DEFAULT_PREFIX): Boolean =
        saveToGallery(context, Kind.VIDEO, uriWriter(context, uri), namePrefix)

    suspend fun saveVideo(context: Context, bytes: ByteArray, namePrefix: String = DEFAULT_PREFIX): Boolean =
        saveToGallery(context, Kind.VIDEO, { it.write(bytes) }, namePrefix)

    /**
     * Delegates to the package-level shareFile with the same writers the save calls use; the
     * result is the URI to share, or null.
     */
    suspend fun shareFile(context: Context, bitmap: Bitmap): Uri? =
        sh.hnet.comfychair.util.shareFile(context, Kind.IMAGE, bitmap.writer())

    suspend fun shareFile(context: Context, uri: Uri): Uri? =
        sh.hnet.comfychair.util.shareFile(context, Kind.VIDEO, uriWriter(context, uri))

    suspend fun shareFile(context: Context, bytes: ByteArray): Uri? =
        sh.hnet.comfychair.util.shareFile(context, Kind.VIDEO) { it.write(bytes) }

    /** Opens the share sheet for [uris] (one or several), granting read access to the receiver. */
    fun startShare(context: Context, uris: List<Uri>, mimeType: String, chooserTitle: String) {
        if (uris.isEmpty()) return
        val chooser = shareChooser(uris, mimeType, chooserTitle)
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
        // without it, startActivity throws.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /** The share sheet's intent for [uris] (at least one). */
    fun shareChooser(uris: List<Uri>, mimeType: String, chooserTitle: String): Intent {
        // One URI uses ACTION_SEND with a single stream extra, and several use
        // ACTION_SEND_MULTIPLE with a list. uris[0] throws on an empty list, which startShare
        // guards against.
        val intent = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        intent.type = mimeType
        // The read grant of FLAG_GRANT_READ_URI_PERMISSION covers the URIs in clipData, so every
        // URI is listed there: the first through newRawUri, the rest as added items.
        intent.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser is returned without task flags; startShare adds FLAG_ACTIVITY_NEW_TASK when
        // it needs to.
        return Intent.createChooser(intent, chooserTitle)
    }
}
