/*
 * Checks MediaExport against Robolectric's shadow content resolver and activity starts. Saving a
 * video inserts a row into the video collection, writes the bytes to that row's stream and then
 * updates IS_PENDING to 0. Sharing writes bytes or a bitmap to a file served by the app's
 * FileProvider. It then starts a chooser that wraps an ACTION_SEND_MULTIPLE intent carrying the
 * URIs with read permission granted.
 */
package sh.hnet.comfychair.util

import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sh.hnet.comfychair.testing.clearFileProviderRoots
import sh.hnet.comfychair.testing.providedFile

@RunWith(RobolectricTestRunner::class)
class MediaExportTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun savingAResultInsertsItIntoMediaStore() = runBlocking {
        val resolver = shadowOf(context.contentResolver)
        val written = ByteArrayOutputStream()
        // The inserted row is expected to get id 1 in the video collection, so the shadow resolver
        // hands this stream to MediaExport when it opens that URI for writing.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaExport.Kind.VIDEO.collection, 1), written)
        assertTrue(MediaExport.saveVideo(context, byteArrayOf(1, 2, 3), "ComfyChair_V2V"))

        assertArrayEquals(byteArrayOf(1, 2, 3), written.toByteArray())
        val insert = resolver.insertStatements.single()
        assertEquals(MediaExport.Kind.VIDEO.collection, insert.uri)
        // The display name is the given prefix, an underscore, digits and ".mp4".
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("ComfyChair_V2V_\\d+\\.mp4")))
        assertEquals("video/mp4", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // The single update sets IS_PENDING to 0, leaving the saved item no longer pending.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }

    @Test
    fun sharingYieldsAContentUriOfTheFileProvider() = runBlocking {
        clearFileProviderRoots()
        val uri = MediaExport.shareFile(context, byteArrayOf(4, 5))!!
        assertEquals("content", uri.scheme)
        assertEquals("sh.hnet.comfychair.fileprovider", uri.authority)
        // The file behind the shared content URI holds exactly the bytes that were passed in.
        assertArrayEquals(byteArrayOf(4, 5), providedFile(context, uri).readBytes())

        val image = MediaExport.shareFile(context, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))!!
        MediaExport.startShare(context, listOf(uri, image), "*/*", "Share")
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf(uri, image), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Receiving apps can open the content URIs only because the inner intent carries
        // FLAG_GRANT_READ_URI_PERMISSION.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
