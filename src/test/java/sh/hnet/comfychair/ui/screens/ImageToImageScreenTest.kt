/*
 * Runs the image-to-image screen inside the app's navigation host against a stub ComfyUI server
 * and checks what each generated job sends. The cases are: uploaded source and reference images, a
 * source reused from the server's input folder, a source whose alpha carries a mask painted in the
 * mask editor, and a result handed to image-to-video. setUp builds the real view models and waits
 * for the default workflow. The helpers answer device picks through FilePicker, run a generation
 * to completion, and read the job's graph and uploaded images back from the stub. tearDown clears
 * the shared connection, job registry and media state.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sh.hnet.comfychair.MaskEditorActivity
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.testing.FilePicker
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.connectTo
import sh.hnet.comfychair.testing.forgetViewModelFactory
import sh.hnet.comfychair.testing.waitWithLooper
import sh.hnet.comfychair.ui.theme.ComfyChairTheme
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.ui.navigation.MainNavHost
import sh.hnet.comfychair.viewmodel.GalleryViewModel
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.ImageToImageViewMode
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel
import sh.hnet.comfychair.viewmodel.ImageToVideoViewModel
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel
import sh.hnet.comfychair.viewmodel.SettingsViewModel
import sh.hnet.comfychair.viewmodel.TextToImageViewModel
import sh.hnet.comfychair.viewmodel.TextToVideoViewModel
import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel

/**
 * The image-to-image screen against the ComfyUI stand-in, with the real view models, connected
 * through ConnectionManager: editing with reference images, a source from the server's input
 * folder, and inpainting with a mask painted in the mask editor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ImageToImageScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context: Context get() = rule.activity
    private lateinit var stub: StubServer
    private lateinit var generation: GenerationViewModel
    private lateinit var iti: ImageToImageViewModel
    private lateinit var itv: ImageToVideoViewModel

    /** The device picker, answering with the file each pick sets. */
    private lateinit var picker: FilePicker

    @Before
    fun setUp() {
        // Runs first so the view models created below are not tied to an earlier test's
        // application, which a shared view model factory would otherwise keep.
        forgetViewModelFactory()
        picker = FilePicker(context)
        stub = StubServer().start()
        WorkflowManager.initialize(context)
        rule.connectTo(context, stub)
        val provider = ViewModelProvider(rule.activity)
        generation = provider[GenerationViewModel::class.java]
        iti = provider[ImageToImageViewModel::class.java]
        itv = provider[ImageToVideoViewModel::class.java]
        rule.setContent {
            // Provides picker as the activity result registry owner, so device picks launched from
            // the screen are answered with picker.file.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                ComfyChairTheme {
                    MainNavHost(
                        generation, provider[TextToImageViewModel::class.java], iti, provider[TextToVideoViewModel::class.java], itv,
                        provider[VideoToVideoViewModel::class.java], provider[GalleryViewModel::class.java],
                        provider[MediaViewerViewModel::class.java], provider[SettingsViewModel::class.java],
                        provider[WorkflowManagementViewModel::class.java], onLogout = {}, onLeftSettings = {},
                        startDestination = MainRoute.ImageToImage.route,
                    )
                }
            }
        }
        // The screen is ready once its models are loaded and it has chosen its default workflow,
        // Krea 2 edit.
        await { iti.uiState.value.modelsLoaded && iti.uiState.value.selectedWorkflow == "Krea 2 edit" }
    }

    @After
    fun tearDown() {
        ConnectionManager.disconnect()
        // JobRegistry and MediaStateHolder are objects shared by every test, so they are cleared
        // to keep one test's jobs and images from reaching the next.
        JobRegistry.clear()
        MediaStateHolder.clearAll()
        stub.close()
    }

    private fun await(condition: () -> Boolean) = rule.waitWithLooper(20_000, condition)

    private fun text(res: Int, vararg args: Any) = context.getString(res, *args)

    /**
     * Writes an all-black PNG of the given size into the cache dir; only the size matters to the
     * checks.
     */
    private fun png(name: String, width: Int, height: Int): File = File(context.cacheDir, name).apply {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", this)
    }

    private fun pickFromDevice(file: File) {
        // Set before the click, because the launch it triggers is answered with whatever file the
        // picker holds at that moment.
        picker.file = file
        rule.onNodeWithText(text(R.string.source_from_device)).performClick()
    }

    private fun pickFromServer(name: String) {
        rule.onNodeWithText(text(R.string.button_pick_source_image)).performClick()
        // The server picker lists input files with their names as content descriptions, so this
        // waits until the wanted one is shown.
        await { rule.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(name).performClick()
        await { iti.uiState.value.sourceServer?.name == name }
    }

    /** Generates and returns the graph of the finished job, after the result arrived. */
    private fun generate(): JSONObject {
        // Counts history entries first, so the wait below ends on this job's entry and not on an
        // earlier one.
        val before = JSONObject(stub.get("/history")).length()
        rule.onNodeWithText(text(R.string.button_generate)).performClick()
        await { JSONObject(stub.get("/history")).length() > before }
        // awaitIdle reports whether the stub finished its queue; after that, the screen must stop
        // generating and hold outputs.
        assertTrue(stub.awaitIdle())
        await { !generation.generationState.value.isGenerating && iti.uiState.value.generationOutputs.isNotEmpty() }
        val history = JSONObject(stub.get("/history"))
        // The last history key is taken as this job. Element 2 of a ComfyUI history prompt array
        // is the submitted graph.
        return history.getJSONObject(history.keys().asSequence().last()).getJSONArray("prompt").getJSONObject(2)
    }

    /** The image names of the graph's LoadImage nodes. */
    private fun loadedImages(graph: JSONObject): List<String> = graph.keys().asSequence().map { graph.getJSONObject(it) }
        .filter { it.getString("class_type") == "LoadImage" }.map { it.getJSONObject("inputs").getString("image") }.toList()

    /**
     * Downloads an uploaded file from the server's input folder through /view and decodes it.
     */
    private fun input(name: String): BufferedImage = ImageIO.read(ByteArrayInputStream(stub.bytes("/view?type=input&filename=$name")))

    private fun refusedForTheMask() {
        // A generate click without a painted mask must show the paint-mask hint and leave the
        // history unchanged. The toast is reset so the next refusal is detected afresh.
        val before = stub.get("/history")
        rule.onNodeWithText(text(R.string.button_generate)).performClick()
        await { ShadowToast.getTextOfLatestToast() == text(R.string.hint_paint_mask) }
        ShadowToast.reset()
        assertEquals(before, stub.get("/history"))
    }

    /** Opens the mask editor from the source toolbar; [edit] runs on the editor's root, which then closes. */
    private fun inMaskEditor(edit: () -> Unit) {
        showSource()
        rule.onNodeWithContentDescription(text(R.string.button_edit_mask)).performClick()
        // The mask button starts MaskEditorActivity. Robolectric only records the intent, so the
        // editor is built by hand from that recorded intent.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(MaskEditorActivity::class.java.name, started.component?.className)
        val editor = Robolectric.buildActivity(MaskEditorActivity::class.java, started).setup()
        edit()
        rule.onNodeWithContentDescription(text(R.string.content_description_close)).performClick()
        // Closing finishes the editor, which is then driven through pause, stop and destroy so its
        // lifecycle ends.
        await { editor.get().isFinishing }
        editor.pause().stop().destroy()
    }

    /** The source view, where a finished job left the result shown. */
    private fun showSource() {
        // In SOURCE mode nothing is clicked, so the helper works from either view.
        if (iti.uiState.value.viewMode == ImageToImageViewMode.PREVIEW) {
            rule.onNodeWithContentDescription(text(R.string.content_description_show_source)).performClick()
        }
    }

    @Test
    fun anEditingJobUploadsTheSourceAndBothReferencesAndTheGraphNamesThem() {
        rule.onNodeWithText(text(R.string.button_pick_source_image)).performClick()
        pickFromDevice(png("source.png", 64, 48))
        await { iti.uiState.value.sourceImage != null }
        rule.onNodeWithContentDescription(text(R.string.content_description_add_reference, 1)).performClick()
        pickFromDevice(png("first.png", 32, 32))
        await { iti.uiState.value.referenceImage1 != null }
        rule.onNodeWithContentDescription(text(R.string.content_description_add_reference, 2)).performClick()
        pickFromDevice(png("second.png", 16, 24))
        await { iti.uiState.value.referenceImage2 != null }

        val loaded = loadedImages(generate())
        // Each name is cut before its last underscore, so a name like iti_source_x.png becomes
        // iti_source. It is then paired with the decoded width and height, which ties each upload
        // to the picked file by size.
        val sizes = loaded.associate { name -> name.substringBeforeLast('_') to input(name).let { it.width to it.height } }
        assertEquals(mapOf("iti_source" to (64 to 48), "ite_reference_1" to (32 to 32), "ite_reference_2" to (16 to 24)), sizes)
    }

    @Test
    fun aSourcePickedFromTheServersInputFolderIsUsedWithoutANewUpload() {
        // Puts the file straight into the stub's input folder, so the server already holds it
        // before any pick.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(stub.inputDir.apply { mkdirs() }, "photo.png"))
        pickFromServer("photo.png")

        assertEquals(listOf("photo.png"), loadedImages(generate()))
        // The graph names the existing file and the input folder still holds only that file, so
        // nothing new was uploaded.
        assertEquals(listOf("photo.png"), stub.inputDir.list()!!.toList())
    }

    @Test
    fun anInpaintingJobUploadsTheSourceWithThePaintedMaskAsItsAlpha() {
        // Switches workflow through the chip's menu; the inpaint entry may need scrolling into
        // view first.
        rule.onNodeWithContentDescription(text(R.string.content_description_workflow_chip, "Krea 2 edit")).performClick()
        rule.onNodeWithText("Stable Diffusion 1.5 inpaint").performScrollTo().performClick()
        await { iti.uiState.value.selectedWorkflow == "Stable Diffusion 1.5 inpaint" }
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", File(stub.inputDir.apply { mkdirs() }, "room.png"))
        pickFromServer("room.png")
        // With no mask painted yet, generating is refused.
        refusedForTheMask()

        // The editor fits the square image to the window's width, centred: a stroke from (12, 32)
        // to (52, 32) of the image, 50 px wide on the screen.
        val moreOptions = text(R.string.button_more_options)
        inMaskEditor {
            // Picks the editor's root as the root that contains its more-options button, which
            // tells it apart from the host activity's root.
            rule.onAllNodes(isRoot() and hasAnyDescendant(hasContentDescription(moreOptions))).onFirst()
                .performTouchInput {
                    // Maps image pixels to screen pixels: the 64 px image is scaled to the root's
                    // width and centred vertically. For example, with a 640 px wide root, image x
                    // 12 lands at 120 and y 32 at (height − 640) / 2 + 320.
                    fun at(x: Float, y: Float) = Offset(x * width / 64, (height - width) / 2f + y * width / 64)
                    swipe(at(12f, 32f), at(52f, 32f), 300)
                }
            await { iti.hasMask() }
        }
        // The single LoadImage input is the source, uploaded with the mask in its alpha.
        val painted = input(loadedImages(generate()).single())
        // Painted pixels become transparent: the stroke centre (32, 32) has alpha 0, while (32,
        // 10) above the stroke and (5, 32) left of it stay opaque at 255.
        assertEquals(listOf(0, 255, 255), listOf(painted.alpha(32, 32), painted.alpha(32, 10), painted.alpha(5, 32)))

        inMaskEditor {
            // Inversion sits in the more-options menu and swaps painted and unpainted areas, so
            // the next upload reads 255, 0, 0 at the same three pixels.
            rule.onNodeWithContentDescription(moreOptions).performClick()
            rule.onNodeWithText(text(R.string.button_invert_mask)).performClick()
        }
        val inverted = input(loadedImages(generate()).single())
        assertEquals(listOf(255, 0, 0), listOf(inverted.alpha(32, 32), inverted.alpha(32, 10), inverted.alpha(5, 32)))

        showSource()
        // Clearing the mask returns the screen to refusing generation.
        rule.onNodeWithContentDescription(text(R.string.button_clear_mask)).performClick()
        refusedForTheMask()
    }

    @Test
    fun aResultSentToImageToVideoArrivesThereAsItsSource() {
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", File(stub.inputDir.apply { mkdirs() }, "photo.png"))
        pickFromServer("photo.png")
        generate()
        // The preview bitmap shown after the job, compared below with what image-to-video
        // receives.
        val result = iti.uiState.value.previewImage!!

        val actions = text(R.string.content_description_result_actions)
        // The result view, unless the job ran too fast for the screen to switch to it.
        if (iti.uiState.value.viewMode == ImageToImageViewMode.SOURCE) {
            rule.onNodeWithContentDescription(text(R.string.content_description_show_result)).performClick()
        }
        await { rule.onAllNodes(hasContentDescription(actions)).fetchSemanticsNodes().isNotEmpty() }
        // The result's actions menu offers sending the image on to image-to-video.
        rule.onNodeWithContentDescription(actions).performClick()
        rule.onNodeWithText(text(R.string.button_animate_it)).performClick()
        await { itv.uiState.value.sourceImage != null }
        // sameAs compares the two bitmaps' dimensions, config and pixel data.
        assertTrue(itv.uiState.value.sourceImage!!.sameAs(result))
        // The image-to-video screen is shown: it initialised its view model.
        await { itv.isInitialized }
    }

    /**
     * getRGB returns packed ARGB, and the unsigned shift keeps alpha in 0..255 where a signed
     * shift would turn 255 into −1.
     */
    private fun BufferedImage.alpha(x: Int, y: Int) = getRGB(x, y) ushr 24
}
