/*
 * Runs MediaCache and MediaStateHolder against a StubServer that has executed a generation, and
 * checks where fetched media ends up in each MediaStorageMode. Tests switch modes through
 * AppSettings partway through a flow, so each cache call acts on the setting current at that
 * moment. Fetched outputs are compared with what the stub serves. They are then read back from
 * memory, from a FileProvider file, or from the offline cache after the server has closed. After
 * every test, reset disconnects and empties both caches.
 */
package sh.hnet.comfychair.cache

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.clearFileProviderRoots
import sh.hnet.comfychair.testing.providedFile
import sh.hnet.comfychair.util.GenerationOutput
import sh.hnet.comfychair.util.VideoUtils

/** The media cache and the screens' video store against the ComfyUI stand-in. */
@RunWith(RobolectricTestRunner::class)
class MediaCacheTest {
    /**
     * The Robolectric application context, used for settings, disk paths and sessions.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun reset() {
        ConnectionManager.disconnect()
        MediaCache.clearAll()
        MediaStateHolder.clearAll()
    }

    /**
     * Writes the storage setting that later cache calls read.
     */
    private fun mode(mode: MediaStorageMode) = AppSettings.setMediaStorageMode(context, mode)

    /**
     * The cache key is the prompt id plus the output filename; subfolder and type are passed
     * separately to each fetch.
     */
    private fun GenerationOutput.key() = MediaCacheKey(promptId, filename)

    @Test
    fun aServerImageIsCachedInMemoryAndOnDiskInDeviceModeAndReadBackOffline() = runBlocking {
        MediaCache.initialize(context)
        // use closes the stub at the end of the block. The image output is returned so the offline
        // part after it can rebuild the key.
        val image = StubServer().start().use { stub ->
            // A session keeps the server's data for offline use only with media stored on the device.
            mode(MediaStorageMode.DEVICE)
            StandInGraph.connect(context, stub)
            // run gives the prompt id and its outputs, and the first output is the image.
            val image = StandInGraph.run(stub).second.first()
            val key = image.key()

            // Memory only: the prefetch worker fills memory, nothing goes to disk.
            mode(MediaStorageMode.MEMORY_ONLY)
            MediaCache.initialPrefetch(listOf(MediaCache.PrefetchItem(key, false, image.subfolder, image.type)))
            // Prefetch fills memory in the background, so the test polls every 20 ms for up to 20
            // seconds.
            withTimeout(20_000) { while (MediaCache.getBitmap(key) == null) delay(20) }
            assertEquals(64, MediaCache.getBitmap(key)!!.width)
            assertFalse(MediaCache.getDiskCacheFile(context, key, false).exists())

            mode(MediaStorageMode.DEVICE)
            // Emptying memory sends fetchImage back to the server, and in DEVICE mode that fetch
            // also writes the disk copy.
            MediaCache.bitmapCache.clear()
            assertNotNull(MediaCache.fetchImage(key, image.subfolder, image.type))
            assertNotNull(MediaCache.getBitmap(key))
            assertTrue(MediaCache.getDiskCacheFile(context, key, false).exists())
            // Waits until the offline cache for s1 exists, so it can be loaded once the stub is
            // closed.
            withTimeout(20_000) { while (!ConnectionManager.hasOfflineCache(context, "s1")) delay(20) }
            image
        }

        // Offline (server gone, session opened from the offline cache): the disk copy is served.
        assertTrue(ConnectionManager.loadFromOfflineCache(context, "s1"))
        MediaCache.bitmapCache.clear()
        val key = image.key()
        // Memory was cleared again, so the bitmap can only come from the disk copy written above.
        assertEquals(48, MediaCache.fetchBitmap(key, false, image.subfolder, image.type)!!.height)
        // An output that was never cached gives null rather than an error.
        assertNull(MediaCache.fetchImage(MediaCacheKey(image.promptId, "missing.png"), "", "output"))
    }

    @Test
    fun aVideosBytesGiveAPlayableUriInEachStorageMode() = runBlocking {
        // FileProvider roots are cleared before the cache is initialized.
        clearFileProviderRoots()
        MediaCache.initialize(context)
        StubServer().start().use { stub ->
            StandInGraph.connect(context, stub)
            val (promptId, outputs) = StandInGraph.run(stub)
            // The last output of the run is the video.
            val video = outputs.last()
            // These bytes come straight from the /view endpoint and serve as the reference that
            // every URI's content must equal.
            val served = stub.bytes("/view?filename=${video.filename}&subfolder=${video.subfolder}&type=${video.type}")

            for (storage in MediaStorageMode.entries) {
                mode(storage)
                // Each mode gets a new session, joined before use, and an empty cache, so every
                // mode fetches from the server again.
                MediaStateHolder.startSession(context).join()
                MediaCache.clearAll()
                val device = storage == MediaStorageMode.DEVICE
                fun assertPlayable(uri: Uri?) {
                    assertNotNull(storage.name, uri)
                    // DEVICE mode hands out a FileProvider URI. The memory modes give a URI with
                    // authority video, whose bytes InMemoryVideo holds.
                    assertEquals(storage.name, if (device) "sh.hnet.comfychair.fileprovider" else "video", uri!!.authority)
                    val bytes = if (device) providedFile(context, uri).readBytes() else InMemoryVideo.bytes(uri)
                    assertArrayEquals(storage.name, served, bytes)
                }

                // A gallery / result video through the media cache.
                assertPlayable(MediaCache.fetchVideoUri(video.key(), video.subfolder, video.type, context))

                // A generated video fetched from the history becomes the text-to-video screen's current one.
                val done = CompletableFuture<Pair<Uri?, List<GenerationOutput>>>()
                // The callback receives the current video's URI and every output in the history
                // entry. A future bridges it to this blocking test with a 20-second limit.
                VideoUtils.fetchVideoFromHistory(context, ConnectionManager.clientOrNull!!, promptId, "last_generated_video_") { uri, all ->
                    done.complete(uri to all)
                }
                val (uri, all) = done.get(20, TimeUnit.SECONDS)
                assertEquals(outputs.toSet(), all.toSet())
                assertPlayable(uri)
                // Fetching from history also sets the text-to-video screen's current prompt id.
                assertEquals(promptId, MediaStateHolder.currentTtvPromptId)
            }

            // A video played from memory before the switch to On device is written to disk when played again.
            MediaCache.clearAll()
            mode(MediaStorageMode.MEMORY_ONLY)
            // This fetch caches in memory only. After the switch, the same key must still produce
            // a FileProvider file holding the served bytes.
            MediaCache.fetchVideoUri(video.key(), video.subfolder, video.type, context)
            mode(MediaStorageMode.DEVICE)
            val uri = MediaCache.fetchVideoUri(video.key(), video.subfolder, video.type, context)
            assertArrayEquals(served, providedFile(context, uri!!).readBytes())
        }
    }
}
