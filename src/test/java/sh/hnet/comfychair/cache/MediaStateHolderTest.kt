/*
 * Checks which of MediaStateHolder's current screen media outlive a restart in each
 * MediaStorageMode. Each pass stores a bitmap and video bytes, persists them, and clears memory as
 * a new process would. It then starts a new session, which also raises storedMediaVersion by one.
 * MEMORY_PERSISTED and DEVICE must restore everything, while MEMORY_ONLY must restore nothing and
 * list no disk files.
 */
package sh.hnet.comfychair.cache

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.cache.MediaStateHolder.MediaKey
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer

@RunWith(RobolectricTestRunner::class)
class MediaStateHolderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun reset() {
        ConnectionManager.disconnect()
        MediaStateHolder.clearAll()
    }

    @Test
    fun aScreensCurrentMediaSurviveANewHolderOnlyInThePersistingModes() = runBlocking<Unit> {
        StubServer().start().use { stub ->
            StandInGraph.connect(context, stub)
            val video = byteArrayOf(1, 2, 3)
            // MEMORY_ONLY runs last, after the DEVICE pass has written files, yet its pass expects
            // diskMediaFiles to be empty.
            for (mode in listOf(MediaStorageMode.MEMORY_PERSISTED, MediaStorageMode.DEVICE, MediaStorageMode.MEMORY_ONLY)) {
                AppSettings.setMediaStorageMode(context, mode)
                MediaStateHolder.startSession(context).join()
                MediaStateHolder.putBitmap(MediaKey.TtiPreview, Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), context)
                // The prompt id p1 in this key is what currentV2vPromptId is expected to report
                // after a restore.
                MediaStateHolder.putVideoBytes(MediaKey.V2vVideo("p1"), video, context)
                MediaStateHolder.persistToDisk(context)

                // A new process: nothing in memory, the session starts again.
                MediaStateHolder.clearAll()
                // The version is read before the session starts, and the start must raise it by
                // exactly one.
                val version = MediaStateHolder.storedMediaVersion.value
                MediaStateHolder.startSession(context).join()
                assertEquals(version + 1, MediaStateHolder.storedMediaVersion.value)

                if (mode == MediaStorageMode.MEMORY_ONLY) {
                    assertNull(MediaStateHolder.getBitmap(MediaKey.TtiPreview, context))
                    assertNull(MediaStateHolder.currentV2vPromptId)
                    assertFalse(MediaStateHolder.hasVideoBytes(MediaKey.V2vVideo("p1"), context))
                    assertEquals(emptyList<Any>(), MediaStateHolder.diskMediaFiles(context))
                } else {
                    // The restored bitmap keeps the 30-pixel width it was stored with.
                    assertEquals(mode.name, 30, MediaStateHolder.getBitmap(MediaKey.TtiPreview, context)!!.width)
                    assertEquals(mode.name, "p1", MediaStateHolder.currentV2vPromptId)
                    assertArrayEquals(mode.name, video, MediaStateHolder.getVideoBytes(MediaKey.V2vVideo("p1"), context))
                }
            }
        }
    }
}
