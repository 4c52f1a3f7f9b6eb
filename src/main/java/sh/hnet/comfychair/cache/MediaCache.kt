/*
 * Caches server media in memory (bitmaps by bytes and priority, video bytes by kilobytes, video
 * dimensions) and, in DEVICE storage mode, on disk under a per-server folder named by a SHA-1 of
 * each key. Fetches try memory, then disk, then the server through callback-based client calls
 * wrapped in suspendCancellableCoroutine. The gallery and viewer turn scroll or viewer positions
 * into prioritised prefetch requests in a PriorityBlockingQueue, skipping anything already cached,
 * and waiters can suspend until a running prefetch of a key ends. initialize must run once for the
 * disk cache and the worker.
 */
package sh.hnet.comfychair.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator
import sh.hnet.comfychair.util.VideoFrames
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume

/**
 * Process-wide cache of the server's media (history images and videos): bitmaps, video bytes and
 * video dimensions in memory, plus a per-server disk cache in [MediaStorageMode.DEVICE] mode, which
 * offline browsing reads (no client = disk only). A background worker prefetches around the
 * gallery's scroll position and the viewer's current item.
 *
 * [initialize] must be called once at app start (the host activity); it starts the prefetch worker.
 */
object MediaCache {
    private const val TAG = "MediaCache"
    private const val DISK_DIR = "media_cache"

    /** Priority of a fetch the UI waits for; prefetches use [PrefetchPriority.value] (evicted first). */
    private const val VISIBLE_PRIORITY = 0

    /**
     * A gallery item with what a fetch needs; knownItems keeps these so viewer positions, which
     * have only keys, can be prefetched.
     */
    data class PrefetchItem(val key: MediaCacheKey, val isVideo: Boolean, val subfolder: String, val type: String)

    /**
     * durationMs is null when the video's metadata has no duration.
     */
    data class VideoDims(val width: Int, val height: Int, val durationMs: Long?)

    /**
     * order breaks ties, so requests of equal priority are served in the order they were enqueued.
     */
    internal class PrefetchRequest(
        val key: MediaCacheKey,
        val isVideo: Boolean,
        val subfolder: String,
        val type: String,
        val priority: PrefetchPriority,
        val order: Long,
    )

    /** Bitmap LRU by bytes; when full, entries of the highest priority value go first (oldest first). */
    internal class BitmapLru(private val maxBytes: Long) {
        /**
         * Entries keep the priority they were put with; eviction compares these priorities.
         */
        private class Entry(val bitmap: Bitmap, val priority: Int)

        /**
         * Access order (the true flag) makes iteration run from least to most recently used, so
         * get also refreshes an entry.
         */
        private val map = LinkedHashMap<String, Entry>(64, 0.75f, true)
        private var bytes = 0L

        @Synchronized
        fun get(key: String): Bitmap? = map[key]?.bitmap

        @Synchronized
        fun contains(key: String): Boolean = map.containsKey(key)

        /** False when the bitmap could not be kept (too large, or less important than all others). */
        @Synchronized
        fun put(key: String, bitmap: Bitmap, priority: Int = VISIBLE_PRIORITY): Boolean {
            // Re-putting a key first removes its old bytes, so the total never counts one key
            // twice.
            map.remove(key)?.let { bytes -= it.bitmap.byteCount }
            map[key] = Entry(bitmap, priority)
            bytes += bitmap.byteCount
            while (bytes > maxBytes) {
                // maxByOrNull returns the first entry with the highest priority value, which is
                // the least recently used among them.
                val victim = map.entries.maxByOrNull { it.value.priority } ?: break
                map.remove(victim.key)
                bytes -= victim.value.bitmap.byteCount
            }
            // The new entry can be its own victim. For example, with maxBytes 100 and 60 bytes at
            // priority 0 held, a 50-byte put at priority 2 is evicted at once and the result is
            // false.
            return map.containsKey(key)
        }

        @Synchronized
        fun clear() {
            map.clear()
            bytes = 0
        }
    }

    @Volatile
    internal var applicationContext: Context? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var prefetchJob: Job? = null

    /**
     * Up to an eighth of the maximum heap, counted by bitmap byteCount.
     */
    internal val bitmapCache = BitmapLru(Runtime.getRuntime().maxMemory() / 8)
    /**
     * Sized in kilobytes, up to a quarter of the maximum heap; each entry counts at least 1 KB.
     */
    internal val videoCache = object : LruCache<String, ByteArray>((Runtime.getRuntime().maxMemory() / 4 / 1024).toInt()) {
        override fun sizeOf(key: String, value: ByteArray) = (value.size / 1024).coerceAtLeast(1)
    }
    internal val videoDimensionsCache = ConcurrentHashMap<String, VideoDims>()

    private val order = AtomicLong()
    /**
     * Lower priority values come out first, then lower order numbers.
     */
    internal val prefetchQueue = PriorityBlockingQueue<PrefetchRequest>(64, compareBy({ it.priority.value }, { it.order }))
    /**
     * Keys being fetched now; isPrefetchInProgress and awaitPrefetchCompletion read this set.
     */
    internal val inProgressKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Guarded by its own monitor, with each callback list locked separately.
     */
    private val completionCallbacks = HashMap<String, MutableList<() -> Unit>>()

    /** Gallery items by key string, so that the viewer's keys can be prefetched. */
    private val knownItems = ConcurrentHashMap<String, PrefetchItem>()

    @Volatile
    private var activeView = ActiveView.GALLERY

    /** Keeps the application context and starts the prefetch worker (once). */
    fun initialize(context: Context) {
        // The context is updated on every call, while the lock allows only one worker to start,
        // and a new one only when none is active.
        applicationContext = context.applicationContext
        synchronized(this) {
            if (prefetchJob?.isActive == true) return
            prefetchJob = scope.launch { runPrefetchWorker(this) }
        }
    }

    // ===== Memory lookups =====

    fun getBitmap(key: MediaCacheKey): Bitmap? = bitmapCache.get(key.keyString)

    fun getVideoDimensions(key: MediaCacheKey): VideoDims? = videoDimensionsCache[key.keyString]

    fun getVideoDurationMs(key: MediaCacheKey): Long? = getVideoDimensions(key)?.durationMs

    /** The context of the disk cache, or null when the storage mode keeps no media on the device. */
    private fun diskContext(): Context? =
        applicationContext?.takeIf { AppSettings.getMediaStorageMode(it) == MediaStorageMode.DEVICE }

    internal fun isCached(key: MediaCacheKey, isVideo: Boolean): Boolean {
        // Videos are checked in the byte cache and images in the bitmap cache; the disk is
        // consulted only in DEVICE mode.
        val inMemory = if (isVideo) videoCache.get(key.keyString) != null else bitmapCache.contains(key.keyString)
        return inMemory || diskContext()?.let { existsInDiskCache(it, key, isVideo) } == true
    }

    // ===== Fetching =====

    /** A bitmap for a gallery tile: the image, or a video's first frame (with its dimensions). */
    suspend fun fetchBitmap(key: MediaCacheKey, isVideo: Boolean, subfolder: String, type: String): Bitmap? {
        getBitmap(key)?.let { return it }
        // Without a context this returns null, even when a client exists.
        val context = applicationContext ?: return null
        val client = ConnectionManager.clientOrNull
        val bitmap = withContext(Dispatchers.IO) {
            val disk = diskContext()
            if (disk != null) {
                fetchBitmapFromDiskOrServer(isVideo, disk, key, key.keyString, client, subfolder, type)
            } else {
                client?.let { fetchBitmapVideoOrImage(isVideo, key, subfolder, type, it, context, VISIBLE_PRIORITY) }
            }
        }
        // The helpers may already have cached the bitmap with their own priority, so it is stored
        // here only when absent.
        if (bitmap != null && !bitmapCache.contains(key.keyString)) bitmapCache.put(key.keyString, bitmap)
        return bitmap
    }

    /** The full image: memory, then (DEVICE mode) disk, then the server. */
    suspend fun fetchImage(key: MediaCacheKey, subfolder: String, type: String, priority: Int = VISIBLE_PRIORITY): Bitmap? {
        getBitmap(key)?.let { return it }
        val client = ConnectionManager.clientOrNull
        return withContext(Dispatchers.IO) {
            val disk = diskContext()
            if (disk != null) {
                // In DEVICE mode a bitmap from disk or the server is also kept in memory, under
                // the caller's priority.
                fetchImageDiskFirst(disk, key, client, subfolder, type)?.also { bitmapCache.put(key.keyString, it, priority) }
            } else {
                // Without DEVICE mode and without a client, this gives null.
                client?.let { fetchImageAndCache(it, key, subfolder, type, priority) }
            }
        }
    }

    /** A video's bytes: memory, then (DEVICE mode) disk, then the server. */
    suspend fun fetchVideoBytes(key: MediaCacheKey, subfolder: String, type: String): ByteArray? {
        videoCache.get(key.keyString)?.let { return it }
        val client = ConnectionManager.clientOrNull
        return withContext(Dispatchers.IO) {
            val disk = diskContext()
            if (disk != null) fetchVideoBytesWithDiskCache(disk, key, client, subfolder, type)
            else client?.let { fetchVideoBytesFromServer(it, key, subfolder, type) }
        }
    }

    /** A playable URI: the disk file through the FileProvider in DEVICE mode, else an in-memory URI. */
    suspend fun fetchVideoUri(key: MediaCacheKey, subfolder: String, type: String, context: Context): Uri? {
        // In DEVICE mode the file on disk is served first; otherwise the bytes are fetched and
        // written once, and the URI is read back from the file.
        if (diskContext() != null) {
            getVideoUriFromDisk(context, key)?.let { return it }
            val bytes = fetchVideoBytes(key, subfolder, type) ?: return null
            withContext(Dispatchers.IO) {
                if (!existsInDiskCache(context, key, true)) writeVideoToDisk(context, key, bytes)
            }
            return getVideoUriFromDisk(context, key)
        }
        val bytes = fetchVideoBytes(key, subfolder, type) ?: return null
        // In the other modes the bytes stay only in memory; the URI's reader gets an empty array
        // if they have been evicted since.
        videoCache.put(key.keyString, bytes)
        return InMemoryVideo.uriFor(key.keyString) { videoCache.get(key.keyString) ?: ByteArray(0) }
    }

    internal suspend fun fetchImageBitmap(
        key: MediaCacheKey, subfolder: String, type: String, client: ComfyUIClient, priority: Int
    ): Bitmap? {
        // The client's callback resumes the coroutine with the bitmap or null; a bitmap is cached
        // under the given priority.
        val bitmap = suspendCancellableCoroutine { client.fetchImage(key.filename, subfolder, type, FetchImageBitmapCallback(it)) }
        if (bitmap != null) bitmapCache.put(key.keyString, bitmap, priority)
        return bitmap
    }

    internal suspend fun fetchVideoBitmap(
        key: MediaCacheKey, subfolder: String, type: String, client: ComfyUIClient, context: Context, priority: Int
    ): Bitmap? {
        // Bytes already in memory avoid a download.
        val bytes = videoCache.get(key.keyString)
            ?: suspendCancellableCoroutine<ByteArray?> { client.fetchVideo(key.filename, subfolder, type, FetchVideoBitmapCallback(it)) }
            ?: return null
        videoCache.put(key.keyString, bytes)
        cacheVideoData(key.keyString, bytes, context)
        // Returns whatever bitmap the memory cache holds for the key once cacheVideoData has run.
        return getBitmap(key)
    }

    internal suspend fun fetchImageBitmapDiskFirst(
        key: MediaCacheKey, subfolder: String, type: String, client: ComfyUIClient, context: Context
    ): Bitmap? {
        val bitmap = suspendCancellableCoroutine { client.fetchImage(key.filename, subfolder, type, FetchImageBitmapDiskFirstCallback(it)) }
        // Only the disk is written here; the caller decides about memory.
        if (bitmap != null) writeBitmapToDisk(context, key, bitmap)
        return bitmap
    }

    internal suspend fun fetchVideoBitmapDiskFirst(
        key: MediaCacheKey, subfolder: String, type: String, client: ComfyUIClient, context: Context
    ): Bitmap? {
        val bytes = suspendCancellableCoroutine<ByteArray?> { client.fetchVideo(key.filename, subfolder, type, FetchVideoBitmapDiskFirstCallback(it)) }
            ?: return null
        // Written to disk before extraction, so the file exists even when no frame or dimensions
        // can be read.
        writeVideoToDisk(context, key, bytes)
        cacheVideoData(key.keyString, bytes, context)
        return getBitmap(key)
    }

    // ===== Video frames and dimensions =====

    private fun dimsOf(retriever: MediaMetadataRetriever, frame: Bitmap?): VideoDims? {
        // Metadata sizes come first, the frame's size is the fallback, and without both the result
        // is null.
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: frame?.width
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: frame?.height
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        return if (width != null && height != null) VideoDims(width, height, duration) else null
    }

    /** Dimensions (with duration) and the first frame of a video. */
    internal fun extractVideoData(keyStr: String, bytes: ByteArray, context: Context): Pair<VideoDims?, Bitmap?> =
        VideoFrames.retrieve({ it.setDataSource(InMemoryVideo.ByteArrayMediaDataSource(bytes)) }) {
            // OPTION_CLOSEST_SYNC at time 0 takes the sync frame nearest the start.
            val frame = it.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            dimsOf(it, frame) to frame
        } ?: (null to null)

    /** Blocking: the dimensions of the video at [uri]. */
    fun loadVideoDimensions(uri: Uri, context: Context): VideoDims? =
        VideoFrames.retrieve({ InMemoryVideo.setDataSource(it, context, uri) }) { dimsOf(it, null) }

    /** Blocking: the first frame of the video at [uri]. */
    fun loadThumbnail(uri: Uri, context: Context): Bitmap? =
        VideoFrames.retrieve({ InMemoryVideo.setDataSource(it, context, uri) }) {
            it.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        }

    // ===== Disk cache (per server, under cacheDir, shared through the FileProvider) =====

    private fun diskDir(context: Context) = File(context.cacheDir, DISK_DIR)

    /** [serverId] as a file name part. */
    private fun safeName(serverId: String) = serverId.replace(Regex("[^A-Za-z0-9_-]"), "_")

    /** The gallery's kept copy of [serverId]'s history, beside the disk cache (so cleared with it). */
    internal fun galleryListFile(context: Context, serverId: String) = File(diskDir(context), "gallery_${safeName(serverId)}.json")

    internal fun getDiskCacheFile(context: Context, key: MediaCacheKey, isVideo: Boolean): File {
        // Files go under a folder per server, or "none" when no server is current. safeName turns
        // "my server.1" into "my_server_1".
        val server = safeName(ConnectionManager.currentServerId ?: "none")
        // The SHA-1 hex of the key string gives a fixed-length file name whatever the key holds.
        val hash = MessageDigest.getInstance("SHA-1").digest(key.keyString.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(File(diskDir(context), server), hash + if (isVideo) ".mp4" else ".png")
    }

    internal fun existsInDiskCache(context: Context, key: MediaCacheKey, isVideo: Boolean): Boolean =
        getDiskCacheFile(context, key, isVideo).exists()

    internal fun readBitmapFromDisk(context: Context, key: MediaCacheKey): Bitmap? {
        val file = getDiskCacheFile(context, key, false)
        // Null when there is no file or it cannot be decoded.
        return if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
    }

    internal fun readVideoBytesFromDisk(context: Context, key: MediaCacheKey): ByteArray? {
        val file = getDiskCacheFile(context, key, true)
        // A read error is reported as a miss, never thrown.
        return try {
            if (file.exists()) file.readBytes() else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Images are always stored as PNG at quality 100.
     */
    internal fun writeBitmapToDisk(context: Context, key: MediaCacheKey, bitmap: Bitmap) =
        writeToDisk(getDiskCacheFile(context, key, false)) { MediaStateHolder.writeAtomically(it) { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) } }

    internal fun writeVideoToDisk(context: Context, key: MediaCacheKey, bytes: ByteArray) =
        writeToDisk(getDiskCacheFile(context, key, true)) { MediaStateHolder.writeAtomically(it) { out -> out.write(bytes) } }

    /**
     * Parent folders are created first; any write error is logged and swallowed, so a disk failure
     * only means a later miss.
     */
    private fun writeToDisk(file: File, write: (File) -> Unit) {
        try {
            file.parentFile?.mkdirs()
            write(file)
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Writing the disk cache failed: ${Obfuscator.error(e)}")
        }
    }

    /** Deletes the disk cache of every server. */
    internal fun clearDiskCache(context: Context) {
        // Removes every server's folder along with the gallery list files kept beside them.
        diskDir(context).deleteRecursively()
    }

    /** Empties memory, the prefetch queue and the disk cache. */
    fun clearAll() {
        // knownItems is emptied too, so viewer prefetch has nothing to look up until the gallery
        // reports its items again.
        bitmapCache.clear()
        videoCache.evictAll()
        videoDimensionsCache.clear()
        prefetchQueue.clear()
        knownItems.clear()
        applicationContext?.let { clearDiskCache(it) }
    }

    // ===== Prefetch =====

    fun isActiveView(view: ActiveView): Boolean = activeView == view

    /**
     * Only stored here; callers compare it through isActiveView.
     */
    fun setActiveView(view: ActiveView) {
        activeView = view
    }

    fun isPrefetchInProgress(key: MediaCacheKey): Boolean = key.keyString in inProgressKeys

    /** Returns when the running prefetch of [key] ends (at once if none runs). */
    suspend fun awaitPrefetchCompletion(key: MediaCacheKey) = suspendCancellableCoroutine<Unit> { continuation ->
        val callback = PrefetchCompletionResumer(continuation)
        // The check and the registration hold the same lock that notifyPrefetchComplete uses to
        // take the list.
        val callbacks = synchronized(completionCallbacks) {
            if (key.keyString !in inProgressKeys) null
            else completionCallbacks.getOrPut(key.keyString) { mutableListOf() }.also { synchronized(it) { it += callback } }
        }
        // When no prefetch of the key runs, it resumes at once; otherwise cancelling the wait
        // removes its callback.
        if (callbacks == null) continuation.resume(Unit)
        else continuation.invokeOnCancellation(PrefetchCallbackRemover(callbacks, callback))
    }

    internal fun notifyPrefetchComplete(keyString: String) {
        // The list is removed under the lock, and a copy is run outside it, so callbacks never run
        // while the lock is held.
        val callbacks = synchronized(completionCallbacks) { completionCallbacks.remove(keyString) } ?: return
        synchronized(callbacks) { callbacks.toList() }.forEach { it() }
    }

    /** Replaces the queue with [requests], leaving out what is cached already. */
    private fun enqueue(requests: List<Pair<PrefetchItem, PrefetchPriority>>) {
        // The lock keeps concurrent enqueues from mixing their clear and add steps; each call
        // replaces all earlier requests.
        synchronized(prefetchQueue) {
            prefetchQueue.clear()
            for ((item, priority) in requests) {
                if (isCached(item.key, item.isVideo)) continue
                prefetchQueue += PrefetchRequest(item.key, item.isVideo, item.subfolder, item.type, priority, order.incrementAndGet())
            }
        }
    }

    /** The gallery's first items, before any scrolling. */
    fun initialPrefetch(items: List<PrefetchItem>) {
        // Every item starts at ADJACENT, so they are served in list order.
        items.forEach { knownItems[it.key.keyString] = it }
        enqueue(items.map { it to PrefetchPriority.ADJACENT })
    }

    /**
     * Gallery scroll: the visible items and a row around them first, then the next screenful on
     * each side, then one more.
     */
    fun updateGalleryPosition(firstVisibleIndex: Int, visibleCount: Int, items: List<PrefetchItem>, columnCount: Int) {
        items.forEach { knownItems[it.key.keyString] = it }
        // For example, with first visible index 10, 6 visible, 3 columns and 100 items: first is
        // 10, last is 16, page is 6, and the range runs from 0 to 27.
        val first = firstVisibleIndex.coerceIn(0, items.size)
        val last = (first + visibleCount).coerceAtMost(items.size)
        val page = visibleCount.coerceAtLeast(columnCount).coerceAtLeast(1)
        val requests = ((first - 2 * page).coerceAtLeast(0) until (last + 2 * page).coerceAtMost(items.size)).map { i ->
            val distance = if (i < first) first - i else (i - last + 1).coerceAtLeast(0)
            items[i] to when {
                distance <= columnCount -> PrefetchPriority.ADJACENT
                distance <= page -> PrefetchPriority.NEARBY
                else -> PrefetchPriority.DISTANT
            }
        }
        // Sorting first makes the order numbers rise within each priority, so closer items keep
        // their place ahead of farther ones.
        enqueue(requests.sortedBy { it.second.value })
    }

    /** Viewer position: the neighbours of [currentIndex] first, then those further away. */
    fun updateNavigationPriorities(currentIndex: Int, allItems: List<MediaCacheKey>) {
        val requests = allItems.indices.mapNotNull { i ->
            val distance = kotlin.math.abs(i - currentIndex)
            // Keys that the gallery never reported are skipped.
            val item = knownItems[allItems[i].keyString] ?: return@mapNotNull null
            // For example, at index 5: 4 to 6 are ADJACENT, 2, 3, 7 and 8 are NEARBY, up to 11 is
            // DISTANT, and the rest are dropped.
            when {
                distance <= 1 -> item to PrefetchPriority.ADJACENT
                distance <= 3 -> item to PrefetchPriority.NEARBY
                distance <= 6 -> item to PrefetchPriority.DISTANT
                else -> null
            }
        }
        enqueue(requests)
    }
}
