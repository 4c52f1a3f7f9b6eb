/*
 * Lets video bytes be opened through a custom-scheme URI as if they were a file. uriFor stores a
 * byte supplier under an id and returns a URI for it. bytes, openInputStream, setDataSource and
 * the ExoPlayer factory look up the supplier by the URI's last path segment, and pass any other
 * URI on to the content resolver or the default data source. This code never removes an entry, so
 * calling uriFor again with the same id replaces the earlier supplier. deleteShareFiles is
 * separate: it removes files with known prefixes from the cache directory.
 */
package sh.hnet.comfychair.cache

import android.content.Context
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.min

/**
 * Resolves in-memory video URIs (`comfychair-memory://video/<id>`) to their raw bytes.
 */
object InMemoryVideo {
    private const val SCHEME = "comfychair-memory"

    private const val AUTHORITY = "video"

    /**
     * File name prefix of shared video files in the cache directory.
     */
    private const val SHARE_FILE_PREFIX = "share_"

    /**
     * Stores suppliers, not arrays, and invokes the supplier on every resolve. The concurrent map
     * lets registration and lookup run on different threads.
     */
    private val sources = ConcurrentHashMap<String, () -> ByteArray>()

    /**
     * Register [bytes] and get a comfychair-memory URI that can be resolved later.
     */
    fun uriFor(
        id: String,
        bytes: () -> ByteArray,
    ): Uri {
        sources[id] = bytes
        return Uri
            .Builder()
            .scheme(SCHEME)
            .authority(AUTHORITY)
            .appendPath(id)
            .build()
    }

    /**
     * True if [uri] points into the in-memory cache.
     */
    fun isInMemory(uri: Uri?): Boolean = uri?.scheme == SCHEME

    /**
     * Resolve to raw bytes, or null.
     */
    fun bytes(uri: Uri?): ByteArray? {
        if (!isInMemory(uri)) return null
        return uri?.lastPathSegment
            ?.let { sources[it]?.invoke() }
    }

    /**
     * Open an InputStream.
     */
    fun openInputStream(
        context: Context,
        uri: Uri,
    ): InputStream? {
        if (isInMemory(uri)) {
            return bytes(uri)?.let { ByteArrayInputStream(it) }
        }
        return context.contentResolver.openInputStream(uri)
    }

    /**
     * Populate a MediaMetadataRetriever for any video URI.
     */
    @Suppress("TooGenericExceptionThrown")
    fun setDataSource(
        retriever: MediaMetadataRetriever,
        context: Context,
        uri: Uri,
    ) {
        if (isInMemory(uri)) {
            // A missing registration is turned into an IOException, so the retriever is never
            // handed a null source.
            val data = bytes(uri) ?: throw IOException("Video is no longer in memory: $uri")
            retriever.setDataSource(ByteArrayMediaDataSource(data))
        } else {
            retriever.setDataSource(context, uri)
        }
    }

    /**
     * Delete share, playback and temporary metadata files we've written to the cache directory.
     */
    fun deleteShareFiles(context: Context) {
        // listFiles returns null if the directory can't be listed, and then nothing is deleted.
        // The result of each delete is ignored.
        context.cacheDir.listFiles()?.forEach { file ->
            if (file.name.startsWith(SHARE_FILE_PREFIX) ||
                file.name.startsWith("playback_") ||
                file.name.startsWith("temp_meta_")
            ) {
                file.delete()
            }
        }
    }

    /**
     * Data source factory for ExoPlayer that also resolves in-memory URIs.
     */
    fun dataSourceFactory(context: Context): DataSource.Factory {
        val fallback = DefaultDataSource.Factory(context.applicationContext)
        // Each created source gets its own fallback instance, because InMemoryAwareDataSource
        // keeps state for each open.
        return DataSource.Factory { InMemoryAwareDataSource(fallback.createDataSource()) }
    }

    @Suppress("MagicNumber")
    class ByteArrayMediaDataSource(
        private val bytes: ByteArray,
    ) : MediaDataSource() {
        override fun readAt(
            position: Long,
            buffer: ByteArray,
            offset: Int,
            size: Int,
        ): Int {
            // At or past the end, -1 signals end of stream. Otherwise only the remaining bytes are
            // copied: with 100 bytes, position 90 and size 32, length is 10.
            if (position >= bytes.size) return -1
            val length = min(size.toLong(), bytes.size - position).toInt()
            System.arraycopy(bytes, position.toInt(), buffer, offset, length)
            return length
        }

        override fun getSize(): Long = bytes.size.toLong()

        override fun close() {}
    }

    /**
     * A DataSource that serves in-memory bytes for `comfychair-memory://` URIs and
     * delegates everything else to an ordinary [DefaultDataSource].
     */
    @Suppress("TooGenericExceptionThrown")
    private class InMemoryAwareDataSource(
        private val fallback: DataSource,
    ) : DataSource {
        /**
         * The delegate picked by the latest open. It is null before open and after close, and read
         * then throws.
         */
        private var current: DataSource? = null

        /**
         * Listeners are attached only to the fallback, so reads of in-memory bytes report no
         * transfer events.
         */
        override fun addTransferListener(transferListener: TransferListener) = fallback.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            val delegate =
                if (isInMemory(dataSpec.uri)) {
                    val data =
                        bytes(dataSpec.uri)
                            ?: throw IOException("Video is no longer in memory: ${dataSpec.uri}")
                    ByteArrayDataSource(data)
                } else {
                    fallback
                }

            // Setting this before delegate.open means close still reaches the delegate even if
            // open throws.
            current = delegate
            return delegate.open(dataSpec)
        }

        override fun read(
            buffer: ByteArray,
            offset: Int,
            length: Int,
        ): Int = current?.read(buffer, offset, length) ?: throw IOException("Data source is not open")

        override fun getUri(): Uri? = current?.uri

        override fun getResponseHeaders(): Map<String, List<String>> = current?.responseHeaders ?: emptyMap()

        override fun close() {
            try {
                current?.close()
            } finally {
                // Runs even when closing throws, so a failed close never leaves a stale delegate
                // for the next read or open.
                current = null
            }
        }
    }
}
