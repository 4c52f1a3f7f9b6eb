/*
 * Holds the generation screens' media for the connected server in concurrent maps keyed by
 * MediaKey, and mirrors it to files in filesDir according to two volatile flags, persists and
 * isMemoryFirstMode. When persisting, each put marks its key in a dirty set and hands off to a
 * background or a direct disk write; these writes are serialized by diskMutex. Reads fall back to
 * files only when persists is true and memory-first is false. Session starts and mode changes run
 * one at a time under prepareMutex, so clearing for a new server never interleaves with preparing
 * a mode. Per-screen result lists live in their own map and are written as JSON files.
 */
package sh.hnet.comfychair.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.GenerationOutput
import sh.hnet.comfychair.util.GenerationOutputs
import sh.hnet.comfychair.util.Obfuscator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * The generation screens' current media (previews, sources, reference images, last videos and
 * result lists) of the connected server, kept as the [MediaStorageMode] says: MEMORY_ONLY in memory
 * alone; MEMORY_PERSISTED in memory, written to files in the background and loaded back at the next
 * session; DEVICE in files (`filesDir/<serverId>_...`), read when asked for.
 *
 * Entries: [startSession] when a server session starts (after ConnectionManager.connect or
 * loadFromOfflineCache), [onStorageModeChanged] when the setting changes. Both bump
 * [storedMediaVersion] when done, so the screens reload what is stored.
 */
object MediaStateHolder {
    private const val TAG = "MediaState"
    /**
     * These prefixes are used by the video keys' file suffixes, by videoKey, by diskMediaFiles and
     * by latestVideoFile, so changing one changes which files all of them find.
     */
    private const val TTV_VIDEO_PREFIX = "last_generated_video_"
    private const val ITV_VIDEO_PREFIX = "image_to_video_last_generated_"
    private const val V2V_VIDEO_PREFIX = "video_to_video_last_generated_"
    private const val OUTPUTS_PREFIX = "outputs_"

    /**
     * fileSuffix builds the file name. The video data classes are equal when their promptIds are,
     * so a newly built key finds stored bytes. For example, TtvVideo("abc") on server "s1" maps to
     * "s1_last_generated_video_abc.mp4".
     */
    sealed class MediaKey(val logName: String, internal val fileSuffix: String) {
        /** A bare file name in filesDir: `<serverId>_<suffix>`. */
        fun filename(serverId: String): String = "${serverId}_$fileSuffix"

        data object TtiPreview : MediaKey("TtiPreview", "text_to_image_preview.png")
        data object ItiPreview : MediaKey("ItiPreview", "image_to_image_preview.png")
        data object ItiSource : MediaKey("ItiSource", "image_to_image_source.png")
        data object TtvPreview : MediaKey("TtvPreview", "text_to_video_preview.png")
        data object ItvPreview : MediaKey("ItvPreview", "image_to_video_preview.png")
        data object ItvSource : MediaKey("ItvSource", "image_to_video_source.png")
        data object V2vPreview : MediaKey("V2vPreview", "video_to_video_preview.png")
        data object V2vSource : MediaKey("V2vSource", "video_to_video_source.mp4")
        data object IteReferenceImage1 : MediaKey("IteReferenceImage1", "image_edit_reference_1.png")
        data object IteReferenceImage2 : MediaKey("IteReferenceImage2", "image_edit_reference_2.png")
        data class TtvVideo(val promptId: String) : MediaKey("TtvVideo", "$TTV_VIDEO_PREFIX$promptId.mp4")
        data class ItvVideo(val promptId: String) : MediaKey("ItvVideo", "$ITV_VIDEO_PREFIX$promptId.mp4")
        data class V2vVideo(val promptId: String) : MediaKey("V2vVideo", "$V2V_VIDEO_PREFIX$promptId.mp4")
    }

    /**
     * diskMediaFiles recognizes fixed-key files only through this list, so a new fixed key must be
     * added here as well.
     */
    private val FIXED_KEYS = listOf(
        MediaKey.TtiPreview, MediaKey.ItiPreview, MediaKey.ItiSource, MediaKey.TtvPreview, MediaKey.ItvPreview,
        MediaKey.ItvSource, MediaKey.V2vPreview, MediaKey.V2vSource, MediaKey.IteReferenceImage1, MediaKey.IteReferenceImage2
    )

    /**
     * With SupervisorJob, one failed launch does not cancel the scope, so later session starts and
     * writes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val diskMutex = Mutex()
    private val prepareMutex = Mutex()
    /**
     * The server whose media memory currently holds. startSession compares it with the live server
     * id to decide whether to clear.
     */
    private var preparedServerId: String? = null

    internal val bitmaps: MutableMap<MediaKey, Bitmap> = ConcurrentHashMap()
    internal val videoBytes: MutableMap<MediaKey, ByteArray> = ConcurrentHashMap()
    /**
     * Keys whose in-memory copy has not yet been written to a file; filled only while persists is
     * true.
     */
    internal val dirtyBitmaps: MutableSet<MediaKey> = ConcurrentHashMap.newKeySet()
    internal val dirtyVideos: MutableSet<MediaKey> = ConcurrentHashMap.newKeySet()
    /**
     * Maps an ownerId to its output list and that list's current index.
     */
    private val generationOutputs = ConcurrentHashMap<String, Pair<List<GenerationOutput>, Int>>()

    /** Videos are served from memory (true) or from their files (false, DEVICE mode). */
    @Volatile
    internal var isMemoryFirstMode = true

    /** Whether anything is written to files (MEMORY_PERSISTED and DEVICE). */
    @Volatile
    private var persists = false

    @Volatile
    var currentTtvPromptId: String? = null
    @Volatile
    var currentItvPromptId: String? = null
    @Volatile
    var currentV2vPromptId: String? = null

    /**
     * Internal so that helpers in this package can bump the version once they finish preparing a
     * mode.
     */
    internal val _storedMediaVersion = MutableStateFlow(0L)
    val storedMediaVersion: StateFlow<Long> = _storedMediaVersion.asStateFlow()

    /**
     * Read fresh from ConnectionManager on every access. While it is null, the file operations
     * below return early.
     */
    private val serverId: String? get() = ConnectionManager.currentServerId

    // ===== Entries =====

    /** Called when a server session starts: forgets another server's media, then prepares the stored mode. */
    fun startSession(context: Context): Job {
        // The coroutine may outlive the caller, so only the application context is kept.
        val app = context.applicationContext
        return scope.launch {
            prepareMutex.withLock {
                // Memory is cleared only when the server changes. For example, prepared "a" and
                // current "b" clears everything and records "b", while "a" again keeps what is
                // held.
                if (serverId != preparedServerId) {
                    clearAll()
                    preparedServerId = serverId
                }
                // The mode is read when the lock is taken, so the latest setting wins.
                prepareForStorageMode(AppSettings.getMediaStorageMode(app), app)
            }
        }
    }

    /** Called when the media storage setting changes to [mode]. */
    fun onStorageModeChanged(context: Context, mode: MediaStorageMode): Job {
        val app = context.applicationContext
        // Waits for any running session start before switching modes.
        return scope.launch { prepareMutex.withLock { prepareForStorageMode(mode, app) } }
    }

    // ===== Bitmaps =====

    fun putBitmap(key: MediaKey, bitmap: Bitmap, context: Context?) {
        // The bitmap goes into memory in every mode. When context is null, the key stays dirty
        // until a later write picks it up.
        bitmaps[key] = bitmap
        if (persists) {
            dirtyBitmaps += key
            context?.let { persistInBackground(it) }
        }
    }

    /** From memory; in DEVICE mode from the file when not in memory. */
    fun getBitmap(key: MediaKey, context: Context?): Bitmap? {
        bitmaps[key]?.let { return it }
        // deviceFile returns null outside DEVICE mode, so the other modes answer from memory
        // alone.
        val file = context?.let { deviceFile(it, key) } ?: return null
        // The decoded bitmap is cached, so the next call skips decoding. A decode failure returns
        // null.
        return BitmapFactory.decodeFile(file.absolutePath)?.also { bitmaps[key] = it }
    }

    /**
     * Removes the key from memory only; its file stays.
     */
    fun evict(key: MediaKey) {
        bitmaps.remove(key)
        videoBytes.remove(key)
        dirtyBitmaps.remove(key)
        dirtyVideos.remove(key)
    }

    suspend fun evictAndDeleteFromDisk(context: Context, key: MediaKey) {
        evict(key)
        val id = serverId ?: return
        // Without a server id, only the memory copy is removed.
        withContext(Dispatchers.IO) { sh.hnet.comfychair.cache.evictAndDeleteFromDisk(context, key, id) }
    }

    // ===== Videos =====

    /** Stores a screen's video; a generated video becomes that screen's current one and replaces the older. */
    suspend fun putVideoBytes(key: MediaKey, bytes: ByteArray, context: Context) {
        // Finds other keys of the same class that are held in memory. For example, storing
        // TtvVideo("p2") while TtvVideo("p1") is held removes p1 from memory and from disk. Fixed
        // keys are singletons, so nothing else matches them.
        videoBytes.keys.filter { it != key && it.javaClass == key.javaClass }
            .forEach { evictAndDeleteFromDisk(context, it) }
        videoBytes[key] = bytes
        when (key) {
            is MediaKey.TtvVideo -> currentTtvPromptId = key.promptId
            is MediaKey.ItvVideo -> currentItvPromptId = key.promptId
            is MediaKey.V2vVideo -> currentV2vPromptId = key.promptId
            else -> {}
        }
        if (persists) {
            dirtyVideos += key
            // Memory-first modes write in the background. DEVICE mode waits for the write, because
            // reads there come from the file.
            if (isMemoryFirstMode) persistInBackground(context) else persistToDisk(context)
        }
    }

    /**
     * Memory first, then the file in DEVICE mode. readBytes may throw on an I/O failure.
     */
    fun getVideoBytes(key: MediaKey, context: Context): ByteArray? =
        videoBytes[key] ?: deviceFile(context, key)?.readBytes()

    fun hasVideoBytes(key: MediaKey, context: Context): Boolean =
        key in videoBytes || deviceFile(context, key) != null

    /** A playable URI: in memory-first modes an in-memory one, in DEVICE mode the file's FileProvider URI. */
    suspend fun getVideoUri(context: Context, key: MediaKey): Uri? {
        val id = serverId ?: return null
        return sh.hnet.comfychair.cache.getVideoUri(key, id, context)
    }

    fun clearCurrentTtvPromptId() {
        currentTtvPromptId = null
    }

    fun clearCurrentItvPromptId() {
        currentItvPromptId = null
    }

    fun clearCurrentV2vPromptId() {
        currentV2vPromptId = null
    }

    /** The video key that [VideoUtils][sh.hnet.comfychair.util.VideoUtils] stores under for a screen's file prefix. */
    internal fun videoKey(typePrefix: String, promptId: String): MediaKey? = when (typePrefix) {
        // Maps a file prefix back to its key class; an unknown prefix gives null.
        TTV_VIDEO_PREFIX -> MediaKey.TtvVideo(promptId)
        ITV_VIDEO_PREFIX -> MediaKey.ItvVideo(promptId)
        V2V_VIDEO_PREFIX -> MediaKey.V2vVideo(promptId)
        else -> null
    }

    // ===== Generation outputs (result lists per screen) =====

    private fun outputsFile(context: Context, id: String, ownerId: String) =
        File(context.filesDir, "${id}_$OUTPUTS_PREFIX$ownerId.json")

    fun saveGenerationOutputs(context: Context?, ownerId: String, outputs: List<GenerationOutput>, currentIndex: Int) {
        // Memory always takes the list. A file is written only when persisting, with a context and
        // a known server.
        generationOutputs[ownerId] = outputs to currentIndex
        val id = serverId ?: return
        if (persists && context != null) scope.launch { writeOutputs(context, id, ownerId) }
    }

    private fun writeOutputs(context: Context, id: String, ownerId: String) {
        // Writes whatever pair the map holds when this runs, so with back-to-back saves the latest
        // one is on disk.
        val (outputs, index) = generationOutputs[ownerId] ?: return
        try {
            val json = JSONObject().put("outputs", GenerationOutputs.toJson(outputs)).put("index", index)
            // The file holds {"outputs": [...], "index": n}.
            writeAtomically(outputsFile(context, id, ownerId)) { it.write(json.toString().toByteArray()) }
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Saving outputs failed: ${Obfuscator.error(e)}")
        }
    }

    fun loadGenerationOutputs(context: Context?, ownerId: String): Pair<List<GenerationOutput>, Int>? {
        // Memory answers first; the file is read only on a miss.
        generationOutputs[ownerId]?.let { return it }
        val id = serverId ?: return null
        if (!persists || context == null) return null
        val json = try {
            // A missing file returns null, and unreadable or malformed JSON also gives null.
            JSONObject(outputsFile(context, id, ownerId).takeIf { it.exists() }?.readText() ?: return null)
        } catch (e: Exception) {
            return null
        }
        val outputs = GenerationOutputs.fromJson(json.optJSONArray("outputs"))
        // An empty list counts as nothing stored.
        if (outputs.isEmpty()) return null
        // The index is clamped to the list. For example, a stored 5 with 3 outputs becomes 2, and
        // a missing index reads as 0. The result is cached in memory.
        return (outputs to json.optInt("index").coerceIn(0, outputs.size - 1)).also { generationOutputs[ownerId] = it }
    }

    /** Forgets everything held in memory (files stay). */
    fun clearAll() {
        // The storage flags are left as they are; only what memory holds is forgotten.
        bitmaps.clear()
        videoBytes.clear()
        dirtyBitmaps.clear()
        dirtyVideos.clear()
        generationOutputs.clear()
        currentTtvPromptId = null
        currentItvPromptId = null
        currentV2vPromptId = null
        // A null here makes the next startSession with a known server clear and record it.
        preparedServerId = null
    }

    // ===== Storage modes (run by prepareForStorageMode) =====

    internal suspend fun enforceMemoryOnly(context: Context) {
        // The flags change first, so puts made during the deletion no longer mark keys or write
        // files.
        isMemoryFirstMode = true
        persists = false
        dirtyBitmaps.clear()
        dirtyVideos.clear()
        // Deletes this holder's media files and MediaCache's disk cache under diskMutex, so no
        // write runs in parallel.
        diskMutex.withLock {
            withContext(Dispatchers.IO) {
                deleteFiles(loadDiskMediaFiles(context))
                MediaCache.clearDiskCache(context)
            }
        }
    }

    /** Memory-first (MEMORY_PERSISTED) or file mode (DEVICE); what memory holds is written to files. */
    internal suspend fun setMemoryFirstMode(enabled: Boolean, context: Context) {
        isMemoryFirstMode = enabled
        persists = true
        // Marks everything held as dirty, so switching to a persisting mode writes the current
        // media out.
        dirtyBitmaps += bitmaps.keys
        dirtyVideos += videoBytes.keys
        // Result lists are written at once, on the IO dispatcher.
        serverId?.let { id -> withContext(Dispatchers.IO) { generationOutputs.keys.forEach { writeOutputs(context, id, it) } } }
        persistToDisk(context)
    }

    internal suspend fun loadFromDisk(context: Context) {
        val id = serverId ?: return
        // Loading takes diskMutex, so it never overlaps a write.
        diskMutex.withLock { withContext(Dispatchers.IO) { loadFromDiskLocked(context, id) } }
    }

    /** DEVICE mode: the current videos are the latest files; their bytes are read when asked for. */
    internal suspend fun discoverVideoPromptIds(context: Context) = withContext(Dispatchers.IO) {
        // With no server id, the block returns early. Otherwise the prefix is, for example, "s1_".
        val prefix = "${serverId ?: return@withContext}_"
        latestVideoFile(context, prefix, TTV_VIDEO_PREFIX)?.let { currentTtvPromptId = promptIdOf(it, prefix, TTV_VIDEO_PREFIX) }
        latestVideoFile(context, prefix, ITV_VIDEO_PREFIX)?.let { currentItvPromptId = promptIdOf(it, prefix, ITV_VIDEO_PREFIX) }
        latestVideoFile(context, prefix, V2V_VIDEO_PREFIX)?.let { currentV2vPromptId = promptIdOf(it, prefix, V2V_VIDEO_PREFIX) }
    }

    // ===== Files =====

    /** The file of [key] when the mode reads files on demand (DEVICE) and it exists. */
    private fun deviceFile(context: Context, key: MediaKey): File? {
        // Only DEVICE mode (persists true, memory-first false) reads files on demand.
        if (!persists || isMemoryFirstMode) return null
        val id = serverId ?: return null
        return File(context.filesDir, key.filename(id)).takeIf { it.exists() }
    }

    private fun persistInBackground(context: Context) {
        val app = context.applicationContext
        // Uses the application context, since the write outlives the caller.
        scope.launch { persistToDiskInBackground(app) }
    }

    internal suspend fun persistToDisk(context: Context) {
        val id = serverId ?: return
        // coroutineScope makes this wait for any coroutines started inside before the lock is
        // released.
        diskMutex.withLock { withContext(Dispatchers.IO) { coroutineScope { persistToDiskLocked(context, id) } } }
    }

    /** Writes [file] through a temporary file beside it, so a reader never sees half a file. */
    internal fun writeAtomically(file: File, write: (OutputStream) -> Unit) {
        // The temporary file is created in the same directory, so renameTo stays within one
        // filesystem.
        val temp = File.createTempFile(file.name, ".tmp", file.parentFile)
        try {
            FileOutputStream(temp).use(write)
            // A false result from renameTo becomes an IOException, leaving the old file in place.
            if (!temp.renameTo(file)) throw IOException("rename failed")
        } finally {
            // After a successful rename the temporary file no longer exists, so this delete does
            // nothing. On failure it removes the partial file.
            temp.delete()
        }
    }

    /** The media files of every server in filesDir. */
    internal fun diskMediaFiles(context: Context): List<File> =
        context.filesDir.listFiles()?.filter { file ->
            val name = file.name
            // Matches files of every server by their ending, for example
            // "x_text_to_image_preview.png", as well as video and output files by their
            // "_"-prefixed type.
            FIXED_KEYS.any { name.endsWith("_${it.fileSuffix}") } ||
                (name.endsWith(".mp4") && listOf(TTV_VIDEO_PREFIX, ITV_VIDEO_PREFIX, V2V_VIDEO_PREFIX).any { name.contains("_$it") }) ||
                (name.endsWith(".json") && name.contains("_$OUTPUTS_PREFIX"))
        } ?: emptyList()

    /**
     * The newest matching file by modification time wins; with no match, the result is null.
     */
    private fun latestVideoFile(context: Context, prefix: String, typePrefix: String): File? =
        context.filesDir.listFiles()
            ?.filter { it.name.startsWith(prefix + typePrefix) && it.name.endsWith(".mp4") }
            ?.maxByOrNull { it.lastModified() }

    /**
     * For example, "s1_last_generated_video_abc.mp4" with prefix "s1_" gives "abc".
     */
    private fun promptIdOf(file: File, prefix: String, typePrefix: String) =
        file.name.removePrefix(prefix + typePrefix).removeSuffix(".mp4")

    internal fun loadLatestVideoFile(
        context: Context,
        prefix: String,
        typePrefix: String,
        onLoaded: (promptId: String, bytes: ByteArray) -> Unit,
    ) {
        // If there is no matching file, onLoaded is never called.
        val file = latestVideoFile(context, prefix, typePrefix) ?: return
        try {
            onLoaded(promptIdOf(file, prefix, typePrefix), file.readBytes())
        } catch (e: Exception) {
            // A read failure is logged and onLoaded is skipped.
            DebugLogger.e(TAG, "loadFromDisk: video -> ERROR: ${Obfuscator.error(e)}")
        }
    }
}
