package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.connection.ConnectionFailure
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.ui.components.generation.serverInputKey
import sh.hnet.comfychair.util.ServerInputs
import sh.hnet.comfychair.util.UuidUtils

/**
 * Shared upload helpers for the generation screens: staging a decoded image to the server, staging raw
 * bytes, surfacing a connection failure, reading a picked image, and fetching staged server inputs.
 * Stateless, so all are `object` functions.
 */
object SourceUploads {

    /** A staged server input, and the failure to surface when it didn't land. */
    data class Uploaded(val filename: String?, val failure: ConnectionFailure)

    /**
     * Stage [bitmap] to the server under [prefix] as a PNG upload. The upload reports failure in its
     * callback rather than as a resume exception. When [server] was staged from this very bitmap, its
     * name is reused as-is, so no duplicate is staged. The counterpart to [bytes] for bitmap sources;
     * the caller surfaces a failure via [alertIfConnection].
     */
    suspend fun image(
        client: ComfyUIClient,
        prefix: String,
        bitmap: Bitmap,
        server: ServerSource?,
    ): Uploaded {
        // Reuse the staged server input when it was staged from this very bitmap.
        server.nameWhile(bitmap)?.let { return Uploaded(it, ConnectionFailure.NONE) }
        /**
         * Encoding and PNG compression run on the IO dispatcher so a large bitmap never blocks the
         * calling thread.
         */
        val bytes = withContext(Dispatchers.IO) {
            // Bitmaps in any other config are first copied to an immutable ARGB_8888 bitmap, so
            // the encoder always gets one fixed pixel layout.
            val safeBitmap = if (bitmap.config != Bitmap.Config.ARGB_8888) {
                bitmap.copy(Bitmap.Config.ARGB_8888, false)
            } else bitmap
            val out = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            safeBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            val result = out.toByteArray()
            // Only the temporary copy is recycled, after its bytes are read; the caller's bitmap
            // stays usable.
            if (safeBitmap !== bitmap) safeBitmap.recycle()
            result
        }
        return bytes(client, prefix, bytes)
    }

    /**
     * Stage already-encoded [bytes] to the server input dir under [prefix], via a callback bridge.
     * Files are content-addressed, so the returned name is the one to reference. The caller surfaces a
     * failure via [alertIfConnection].
     */
    suspend fun bytes(
        client: ComfyUIClient,
        prefix: String,
        bytes: ByteArray,
        extension: String = "png",
        mimeType: String = "image/png",
    ): Uploaded = withContext(Dispatchers.IO) {
        // The upload callback must resume exactly once; a second resume would throw. The filename
        // is kept only on success, but the failure is always passed on.
        suspendCoroutine { cont ->
            client.uploadImage(
                bytes, UuidUtils.contentUploadFilename(prefix, bytes, extension), mimeType = mimeType, loadImage = true
            ) { success, filename, _, failure ->
                cont.resume(Uploaded(if (success) filename else null, failure))
            }
        }
    }

    /**
     * True when [failure] is a connection problem (stalled or authentication), having alerted it when a
     * [context] is given. Callers `return` on true. Any other [failure] is left to the caller.
     */
    fun alertIfConnection(context: Context?, failure: ConnectionFailure): Boolean {
        // Only STALLED and AUTHENTICATION count; NONE and every other failure return false, with
        // no alert.
        if (failure != ConnectionFailure.STALLED && failure != ConnectionFailure.AUTHENTICATION) return false
        // With a null context this still returns true, so the caller stops without showing an
        // alert.
        context?.let { ConnectionManager.showConnectionAlert(it, failure) }
        return true
    }

    /** Decode a picked image URI off the main thread; null on any failure (caller surfaces it). */
    suspend fun decodeImage(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        try {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    /** Fetch the staged server input image [name] through the media cache. */
    suspend fun serverImage(name: String): Bitmap? {
        val file = ServerInputs.File(name)
        return MediaCache.fetchImage(serverInputKey(name), file.subfolder, "input")
    }

    /** Fetch the staged server input video [name] as bytes through the media cache. */
    suspend fun serverVideo(name: String): ByteArray? {
        val file = ServerInputs.File(name)
        return MediaCache.fetchVideoBytes(serverInputKey(name), file.subfolder, "input")
    }
}
