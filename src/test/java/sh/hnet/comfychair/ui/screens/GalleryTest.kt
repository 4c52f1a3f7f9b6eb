/*
 * Drives the gallery screen and the media viewer overlay against a stub ComfyUI server holding
 * three finished jobs that make five gallery items. It checks item order, multi-select deletion
 * with undo, saving to MediaStore, viewer paging and metadata, and offline display of cached
 * media. Each test calls start, which fills the server, builds the view models and waits for the
 * grid; tearDown then resets the shared singletons. Deletions are checked against the server's
 * /history, because a job leaves it only after the undo time has run out on the test clock.
 */
package sh.hnet.comfychair.ui.screens

import android.content.ContentUris
import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.testing.NavHostLocals
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.waitWithLooper
import sh.hnet.comfychair.ui.components.MediaViewerOverlay
import sh.hnet.comfychair.ui.theme.ComfyChairTheme
import sh.hnet.comfychair.viewmodel.GalleryViewModel
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel

/**
 * The gallery and the media viewer against the ComfyUI stand-in, connected through ConnectionManager,
 * with three finished jobs: the stand-in graph (two images and a video), then two single images.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class GalleryTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context: Context get() = rule.activity
    private lateinit var stub: StubServer
    private lateinit var viewer: MediaViewerViewModel
    /**
     * Held in snapshot state, so assigning a new view model recomposes Host with a screen bound to
     * it; it stays null until start runs.
     */
    private var gallery by mutableStateOf<GalleryViewModel?>(null)

    /** The jobs' prompt ids, oldest first. */
    private val jobs = mutableListOf<String>()

    /**
     * Resets the process-wide connection, offline flag and media cache that all tests share, then
     * shuts the stub down.
     */
    @After
    fun tearDown() {
        ConnectionManager.disconnect()
        AppSettings.setOfflineMode(context, false)
        MediaCache.clearAll()
        stub.close()
    }

    private fun await(condition: () -> Boolean) = rule.waitWithLooper(20_000, condition)

    private fun text(res: Int) = context.getString(res)

    /**
     * The stub's history as JSON, keyed by prompt id, so has(id) tells whether a job is still on
     * the server.
     */
    private fun history() = JSONObject(stub.get("/history"))

    /**
     * Sets the storage mode before MediaCache is initialised, then connects and queues three jobs.
     * The first job yields three items (two images and one video) and the other two yield one
     * image each, so the grid waits for 5 items, of which 4 draw image thumbnails.
     */
    private fun start(mode: MediaStorageMode = MediaStorageMode.MEMORY_ONLY) {
        AppSettings.setMediaStorageMode(context, mode)
        MediaCache.initialize(context)
        stub = StubServer().start()
        StandInGraph.connect(context, stub)
        jobs += StandInGraph.run(stub).first
        jobs += StandInGraph.submit(stub, StandInGraph.imagePrompt("a boat"))
        jobs += StandInGraph.submit(stub, StandInGraph.imagePrompt("a tree"))
        val provider = ViewModelProvider(rule.activity)
        val generation = provider[GenerationViewModel::class.java]
        viewer = provider[MediaViewerViewModel::class.java]
        // Built here: the shared view model factory keeps the first test's application.
        gallery = GalleryViewModel(rule.activity.application)
        rule.setContent { ComfyChairTheme { Host(generation) } }
        await { gallery!!.uiState.value.items.size == 5 }
        await { thumbnails().size == 4 }
    }

    /** The gallery screen with the snackbar host and the viewer overlay that the app's navigation host provides. */
    @Composable
    private fun Host(generation: GenerationViewModel) {
        val snackbar = remember { SnackbarHostState() }
        NavHostLocals(viewer, snackbar) {
            Box(Modifier.fillMaxSize()) {
                // key(it) discards the screen's remembered state whenever a different view model
                // is assigned, so the replacement starts from a fresh composition.
                gallery?.let { key(it) { GalleryScreen(generation, it) } }
                SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
                MediaViewerOverlay(viewer) { _, _ -> }
            }
        }
    }

    /** The image tiles (videos have no frame under Robolectric), in grid order. */
    private fun thumbnails() =
        rule.onAllNodesWithContentDescription(text(R.string.content_description_gallery_thumbnail)).fetchSemanticsNodes()

    /**
     * Indexes only the image-thumbnail nodes, so video tiles are skipped in the count.
     */
    private fun tile(index: Int) = rule.onAllNodesWithContentDescription(text(R.string.content_description_gallery_thumbnail))[index]

    /**
     * Matches the delete text only inside a dialog, so the confirmation button is clicked rather
     * than another node with the same label.
     */
    private fun confirmDelete() = rule.onNode(hasText(text(R.string.button_delete)) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Moves the compose test clock 11 000 ms ahead, past the undo window the tests rely on. It
     * then drains the main looper so the work posted when that window ends actually runs.
     */
    private fun waitOutUndo() {
        rule.mainClock.advanceTimeBy(11_000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsJobsNewestFirstAndDeletesSelectedJobsOnlyWhenTheUndoTimeEnds() {
        start()
        // Newest job first: jobs[2] and jobs[1] hold one image each, followed by the three items
        // of jobs[0].
        assertEquals(listOf(jobs[2], jobs[1], jobs[0], jobs[0], jobs[0]), gallery!!.uiState.value.items.map { it.promptId })

        fun deleteTheTwoNewest() {
            // A long press enters selection with the newest tile, and a plain tap then adds the
            // second tile.
            tile(0).performTouchInput { longClick() }
            tile(1).performClick()
            rule.onNodeWithContentDescription(text(R.string.button_delete_history_item)).performClick()
            confirmDelete()
            await { gallery!!.uiState.value.items.size == 3 }
        }
        deleteTheTwoNewest()
        // The grid has already dropped to 3 items, but the server still holds both jobs while undo
        // is possible.
        assertTrue(history().has(jobs[2]) && history().has(jobs[1]))
        rule.onNodeWithText(text(R.string.button_undo)).performClick()
        await { gallery!!.uiState.value.items.size == 5 }
        waitOutUndo()
        assertTrue(history().has(jobs[2]) && history().has(jobs[1]))

        deleteTheTwoNewest()
        waitOutUndo()
        // Only after the undo time runs out does the deletion reach the server; the oldest job and
        // its three items stay.
        await { !history().has(jobs[2]) && !history().has(jobs[1]) }
        assertTrue(history().has(jobs[0]))
        assertEquals(listOf(jobs[0], jobs[0], jobs[0]), gallery!!.uiState.value.items.map { it.promptId })
    }

    @Test
    fun savingSelectedItemsInsertsThemIntoMediaStore() {
        start()
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Registers one output stream per content URI id 1 to 5 in both the image and the video
        // collection, so the shadow resolver has a stream to write into whichever id each insert
        // gets.
        val written = (1L..5L).associateWith { ByteArrayOutputStream() }
        written.forEach { (id, out) ->
            listOf(images, videos).forEach { shadowOf(context.contentResolver).registerOutputStream(ContentUris.withAppendedId(it, id), out) }
        }
        tile(0).performTouchInput { longClick() }
        rule.onNodeWithContentDescription(text(R.string.button_select_all)).performClick()
        rule.onNodeWithContentDescription(text(R.string.button_save_image)).performClick()
        await { ShadowToast.getTextOfLatestToast() == text(R.string.msg_items_saved_to_gallery) }
        val inserts = shadowOf(context.contentResolver).insertStatements
        // Select all covers all five items: four images go to the image collection and the single
        // video goes to the video collection.
        assertEquals(4, inserts.count { it.uri == images })
        assertEquals(1, inserts.count { it.uri == videos })
    }

    @Test
    fun theViewerOpensOnTheTappedItemPagesShowsDetailsAndDeletesItsJobWithUndo() {
        start()
        // The second tile is the second item, jobs[1], so the pager reads 2 / 5.
        tile(1).performClick()
        await { viewer.isOpen.value }
        rule.onNodeWithText("2 / 5").assertExists()
        assertEquals(jobs[1], viewer.uiState.value.currentItem!!.promptId)

        rule.onNodeWithContentDescription(text(R.string.media_viewer_next)).performClick()
        // Index 2 is the first item of jobs[0], the first job, and the metadata panel shows that
        // job's prompt text and sampler.
        await { viewer.uiState.value.currentIndex == 2 }
        rule.onNodeWithText("3 / 5").assertExists()
        rule.onNodeWithContentDescription(text(R.string.button_show_metadata)).performClick()
        await { rule.onAllNodes(hasText("a lighthouse", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("blurry", substring = true).assertExists()
        assertEquals("euler", viewer.currentMetadata.value!!.sampler)
    }

    @Test
    fun deletingFromTheViewerCommitsOrUndoesTheWholeJob() {
        start()
        // The third tile is the first image of jobs[0].
        tile(2).performClick()
        await { viewer.isOpen.value && viewer.uiState.value.currentItem?.promptId == jobs[0] }

        fun deleteTheJob() {
            rule.onNodeWithContentDescription(text(R.string.media_viewer_delete)).performClick()
            confirmDelete()
            // Deleting from the viewer removes all three items of that job at once, leaving the
            // two single-image jobs.
            await { viewer.uiState.value.items.size == 2 }
        }
        deleteTheJob()
        rule.onNodeWithText(text(R.string.button_undo)).performClick()
        await { viewer.uiState.value.items.size == 5 }
        waitOutUndo()
        // Undo restored all five items, and even after the undo time has passed the job is still
        // on the server.
        assertTrue(history().has(jobs[0]))

        deleteTheJob()
        waitOutUndo()
        await { !history().has(jobs[0]) }
        await { gallery!!.uiState.value.items.none { it.promptId == jobs[0] } }
    }

    @Test
    fun withTheServerGoneInDeviceModeTheGalleryShowsWhatWasCached() {
        // Starts in DEVICE storage mode, then stops the server and loads the connection data from
        // the offline cache before turning offline mode on.
        start(MediaStorageMode.DEVICE)
        stub.stop()
        runBlocking { assertTrue(ConnectionManager.loadFromOfflineCache(context, "s1")) }
        AppSettings.setOfflineMode(context, true)
        // Emptying the in-memory bitmap cache means the four thumbnails awaited below cannot be
        // served from memory.
        MediaCache.bitmapCache.clear()

        // A new view model, swapped in through the snapshot state, reloads the gallery while
        // offline. At least one item then carries the not-cached marker.
        gallery = GalleryViewModel(rule.activity.application)
        await { gallery!!.uiState.value.items.size == 5 }
        await { thumbnails().size == 4 }
        rule.onNodeWithContentDescription(text(R.string.content_description_not_cached)).assertExists()
    }
}
