/*
 * Tests the text-, image- and video-to-video screens against a stub server, with real view models
 * and a navigation host like the app's. `open` starts the stub, connects, takes every view model
 * from the activity, and optionally installs a `FilePicker` so that device picks return a chosen
 * file. `Host` routes the three screens and connects their send-to-source callback to
 * `runUseAsSource`, which lets a result move to another screen. Tests set options, generate, then
 * compare the graph the stub ran and the bytes it saved with what the screen shows.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import sh.hnet.comfychair.R
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.testing.FilePicker
import sh.hnet.comfychair.testing.NavHostLocals
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.connectTo
import sh.hnet.comfychair.testing.inputsOf
import sh.hnet.comfychair.testing.waitWithLooper
import sh.hnet.comfychair.ui.components.SourceMedia
import sh.hnet.comfychair.ui.components.SourceTarget
import sh.hnet.comfychair.ui.components.config.OptionsSection
import sh.hnet.comfychair.ui.components.config.OptionsSectionPrefs
import sh.hnet.comfychair.ui.navigation.runUseAsSource
import sh.hnet.comfychair.ui.theme.ComfyChairTheme
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.VideoFrames
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel
import sh.hnet.comfychair.viewmodel.ImageToVideoViewModel
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel
import sh.hnet.comfychair.viewmodel.TextToVideoViewModel
import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel
import sh.hnet.comfychair.viewmodel.base.VideoResultState

/** The three video screens against the ComfyUI stand-in, with their real view models, connected through ConnectionManager. */
@RunWith(RobolectricTestRunner::class)
class VideoScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Holds the source files the tests create for picking.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServer
    private lateinit var generation: GenerationViewModel
    private lateinit var ttv: TextToVideoViewModel
    private lateinit var itv: ImageToVideoViewModel
    private lateinit var v2v: VideoToVideoViewModel
    private lateinit var iti: ImageToImageViewModel
    private lateinit var viewer: MediaViewerViewModel
    /**
     * Null when a test picks nothing; `Host` then falls back to the activity's result registry.
     */
    private var picker: FilePicker? = null

    @After
    fun tearDown() {
        ConnectionManager.disconnect()
        JobRegistry.clear()
        // Media state is kept outside the view models, so it is cleared to stop one test's results
        // from reaching the next.
        MediaStateHolder.clearAll()
        stub.close()
    }

    /**
     * Defaults to 30 seconds, because video runs take longer than image runs.
     */
    private fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) = rule.waitWithLooper(timeoutMs, condition)

    private fun text(res: Int, vararg args: Any) = context.getString(res, *args)

    /** Connects to a fresh stand-in and shows [start]; device picks answer with [pick]. */
    private fun open(start: MainRoute, pick: File? = null) {
        stub = StubServer().start()
        rule.connectTo(context, stub)
        val provider = ViewModelProvider(rule.activity)
        generation = provider[GenerationViewModel::class.java]
        ttv = provider[TextToVideoViewModel::class.java]
        itv = provider[ImageToVideoViewModel::class.java]
        v2v = provider[VideoToVideoViewModel::class.java]
        iti = provider[ImageToImageViewModel::class.java]
        viewer = provider[MediaViewerViewModel::class.java]
        // A picker exists only when a file is given, so only those tests have device picks
        // answered.
        picker = pick?.let { FilePicker(context, it) }
        rule.setContent { ComfyChairTheme { Host(start) } }
    }

    /** The video screens as the app's navigation host composes them, with the locals and the send-to path it provides. */
    @Composable
    private fun Host(start: MainRoute) {
        // Providing the picker as the result registry owner makes the screens' activity-result
        // launches return the test's file.
        val owner = picker ?: rule.activity
        val navController = rememberNavController()
        val scope = rememberCoroutineScope()
        // The callback runs `runUseAsSource` in the composition's scope, handing it every view
        // model that can receive a source, along with the nav controller it may use to navigate.
        val useAsSource: (SourceTarget, suspend () -> SourceMedia?) -> Unit = { target, load ->
            scope.launch { runUseAsSource(load, context, target, v2v, iti, itv, navController) }
        }
        NavHostLocals(viewer) {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                // Only the three video routes are registered, so `start` must be one of them.
                NavHost(navController, start.route) {
                    composable(MainRoute.TextToVideo.route) { TextToVideoScreen(generation, ttv, useAsSource) }
                    composable(MainRoute.ImageToVideo.route) { ImageToVideoScreen(generation, itv, useAsSource) }
                    composable(MainRoute.VideoToVideo.route) { VideoToVideoScreen(generation, v2v, useAsSource) }
                }
            }
        }
    }

    private fun inSheet(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return rule.onNode(matcher)
    }

    /** Sets length and fps in the options sheet of the current workflow. */
    private fun setLengthAndFps(workflowId: String, length: String, fps: String) {
        // Expands all sections for this workflow, so the length and fps fields exist in the sheet.
        OptionsSection.entries.forEach { OptionsSectionPrefs.setExpanded(context, workflowId, it, true) }
        rule.onNodeWithContentDescription(text(R.string.button_all_options)).performClick()
        inSheet(hasSetTextAction() and hasText(text(R.string.label_length))).performTextReplacement(length)
        inSheet(hasSetTextAction() and hasText(text(R.string.label_fps))).performTextReplacement(fps)
        // Back closes the sheet, so the Generate button is reachable again.
        Espresso.pressBack()
    }

    /** Picks the device file through the source sheet's device tile. */
    private fun pickFromDevice(button: Int) {
        // Opens the source sheet through the given button, then chooses the device tile.
        rule.onNodeWithText(text(button)).performClick()
        rule.onNodeWithText(text(R.string.source_from_device)).performClick()
    }

    /** Generates, waits for the result, and returns the graph the stand-in ran. */
    private fun generate(state: () -> VideoResultState): JSONObject {
        rule.onNodeWithText(text(R.string.button_generate)).performClick()
        // Waits for the job to be registered before waiting for it to end, so the second wait
        // cannot pass on the state before generation.
        await { JobRegistry.queueState.value.ownJobs.isNotEmpty() }
        await(60_000) { !generation.generationState.value.isGenerating && state().currentVideoUri != null }
        val history = JSONObject(stub.get("/history"))
        // Element 2 of the stored prompt array is the submitted graph, read from the first history
        // entry.
        return history.getJSONObject(history.keys().next()).getJSONArray("prompt").getJSONObject(2)
    }

    /** The result shown is the stand-in's video: its bytes are the saved file's, with the video actions beside the player. */
    private fun assertShowsStandInVideo(state: VideoResultState) {
        val output = state.generationOutputs.single { it.isVideo }
        // Joins the subfolder and filename, skipping an empty subfolder: "" and "a.mp4" give
        // "a.mp4", while "video" and "a.mp4" give "video/a.mp4".
        val saved = File(stub.outputDir, listOf(output.subfolder, output.filename).filter { it.isNotEmpty() }.joinToString("/"))
        // A limit of `Long.MAX_VALUE` reads the whole video, and the cast fails the test unless
        // the read returns `Ok`.
        val shown = VideoFrames.readBytes(context, state.currentVideoUri!!, Long.MAX_VALUE) as VideoFrames.ReadResult.Ok
        assertArrayEquals(saved.readBytes(), shown.bytes)
        rule.onNodeWithContentDescription(text(R.string.content_description_video_actions)).assertExists()
    }

    @Test
    fun textToVideoSubmitsItsLengthAndFpsAndShowsTheVideo() {
        open(MainRoute.TextToVideo)
        await { ttv.hasValidConfiguration() }
        setLengthAndFps(ttv.uiState.value.selectedWorkflowId, "33", "12")

        val graph = generate { ttv.uiState.value }
        // The length goes into the latent video node, and the fps into the node that builds the
        // video.
        assertEquals(33, graph.inputsOf("EmptyLTXVLatentVideo").getInt("length"))
        assertEquals(12, graph.inputsOf("CreateVideo").getInt("fps"))
        assertShowsStandInVideo(ttv.uiState.value)
    }

    @Test
    fun imageToVideoUploadsThePickedImageAndNamesItInTheGraph() {
        // Writes a 40 by 24 PNG for the picker to return.
        val image = folder.newFile("source.png").also { ImageIO.write(BufferedImage(40, 24, BufferedImage.TYPE_INT_RGB), "png", it) }
        open(MainRoute.ImageToVideo, pick = image)
        pickFromDevice(R.string.button_pick_source_image)
        await { itv.uiState.value.sourceImage != null && itv.hasValidConfiguration() }
        setLengthAndFps(itv.uiState.value.selectedWorkflowId, "25", "8")

        val graph = generate { itv.uiState.value }
        val uploaded = graph.inputsOf("LoadImage").getString("image")
        // The name in `LoadImage` must be a file that was uploaded into the stub's input folder.
        assertTrue(File(stub.inputDir, uploaded).isFile)
        assertEquals(25, graph.inputsOf("LTXVImgToVideo").getInt("length"))
        assertEquals(8, graph.inputsOf("CreateVideo").getInt("fps"))
        assertShowsStandInVideo(itv.uiState.value)
    }

    @Test
    fun videoToVideoUploadsThePickedVideoAndNamesItInTheGraph() {
        val video = StubServer.writeVideo(folder.newFile("clip.mp4"))
        open(MainRoute.VideoToVideo, pick = video)
        pickFromDevice(R.string.button_pick_source_video)
        await { v2v.uiState.value.sourceVideoUri != null && v2v.hasValidConfiguration() }

        val graph = generate { v2v.uiState.value }
        val uploaded = graph.inputsOf("LoadVideo").getString("file")
        // The uploaded file must equal the picked video byte for byte.
        assertArrayEquals(video.readBytes(), File(stub.inputDir, uploaded).readBytes())
        assertShowsStandInVideo(v2v.uiState.value)
    }

    @Test
    fun aDeviceVideoOverTheSizeLimitIsRefusedWithItsMessage() {
        val video = folder.newFile("long.mp4")
        open(MainRoute.VideoToVideo, pick = video)
        // The provider reports a size one byte over the limit; the file itself is empty.
        val size = object : BaseCursor() {
            override fun moveToFirst() = true
            override fun isNull(columnIndex: Int) = false
            // Any column read as a long gives one byte over the limit, so the size query sees
            // `MAX_SOURCE_BYTES + 1`.
            override fun getLong(columnIndex: Int) = VideoToVideoViewModel.MAX_SOURCE_BYTES + 1
            override fun close() {}
        }
        // The cursor is registered for this content URI, so a query on it reads the oversized
        // size.
        shadowOf(context.contentResolver).setCursor(Uri.parse("content://picker/long.mp4"), size)
        // Collects on another dispatcher starting before the pick, so the error emitted while
        // picking is not missed.
        val refused = CoroutineScope(Dispatchers.Default).async {
            AppErrors.errors.first { it.message == text(R.string.error_source_video_too_large) }
        }
        pickFromDevice(R.string.button_pick_source_video)

        await { refused.isCompleted }
        // The refused video is never set as the source.
        assertNull(v2v.uiState.value.sourceVideoUri)
    }

    @Test
    fun theLastFrameOfAResultArrivesInImageToVideoAsItsSource() {
        open(MainRoute.TextToVideo)
        await { ttv.hasValidConfiguration() }
        // A finished result is needed first, because the last-frame action works on the shown
        // video.
        generate { ttv.uiState.value }
        // Robolectric decodes no video: its retriever answers for in-memory sources with the frame
        // registered at the time the app asks for (the duration it reports, in microseconds).
        val frame = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val inMemory = DataSource.toDataSource("MediaDataSource")
        // The duration is 1500 ms, and the frame is registered at the same moment in microseconds,
        // 1 500 000.
        ShadowMediaMetadataRetriever.addMetadata(inMemory, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        ShadowMediaMetadataRetriever.addFrame(inMemory, 1_500_000L, frame)

        rule.onNodeWithContentDescription(text(R.string.content_description_video_actions)).performClick()
        // Choosing to animate the last frame sends it through `runUseAsSource` to image-to-video.
        rule.onNodeWithText(text(R.string.button_animate_last_frame)).performClick()
        await { itv.uiState.value.sourceImage != null }
        val source = itv.uiState.value.sourceImage!!
        // Width 12, height 8 and a red pixel in the middle show that the registered frame arrived
        // as the source.
        assertEquals(listOf(12, 8, Color.RED), listOf(source.width, source.height, source.getPixel(5, 4)))
        rule.onNodeWithContentDescription(text(R.string.content_description_source_image)).assertExists()
    }
}
