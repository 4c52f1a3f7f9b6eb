/*
 * Drives the text-to-image screen against a stub server, with real view models taken from the
 * activity's `ViewModelProvider`. `open` starts a stub whose steps can be slowed, connects,
 * composes the screen, and waits until models are loaded and the configuration is valid. The tests
 * then act through the UI (typing prompts, setting options, using the queue sheet) and assert on
 * three things: the view models' state, `JobRegistry`, and what the stub stored in `/history` or
 * holds in `/queue`. Shared singletons (`ConnectionManager`, `JobRegistry`,
 * `QueueSheetController`) are reset in `tearDown`, because they outlive a single test.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.connection.WebSocketState
import sh.hnet.comfychair.model.ScreenType
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.storage.PromptPresetStorage
import sh.hnet.comfychair.testing.NavHostLocals
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.connectTo
import sh.hnet.comfychair.testing.inputsOf
import sh.hnet.comfychair.testing.waitWithLooper
import sh.hnet.comfychair.ui.components.config.OptionsSection
import sh.hnet.comfychair.ui.components.config.OptionsSectionPrefs
import sh.hnet.comfychair.ui.components.generation.QueueSheetController
import sh.hnet.comfychair.ui.theme.ComfyChairTheme
import sh.hnet.comfychair.util.ValidationUtils
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel
import sh.hnet.comfychair.viewmodel.TextToImageViewModel

/**
 * The text-to-image screen against the ComfyUI stand-in, with the real view models, connected
 * through ConnectionManager as the login screen connects.
 */
@RunWith(RobolectricTestRunner::class)
class TextToImageScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Created in `open` rather than at construction, because each test picks its own step delay.
     */
    private lateinit var stub: StubServer
    private lateinit var generation: GenerationViewModel
    private lateinit var tti: TextToImageViewModel

    @After
    fun tearDown() {
        ConnectionManager.disconnect()
        JobRegistry.clear()
        // The queue sheet's visibility is held on a shared object, so a test that opened the sheet
        // would otherwise leave it open for the next one.
        QueueSheetController.visible = false
        stub.close()
    }

    /**
     * Uses a longer timeout than the settings test, because several tests wait for whole
     * generations with slowed steps.
     */
    private fun await(condition: () -> Boolean) = rule.waitWithLooper(20_000, condition)

    private fun text(res: Int, vararg args: Any) = context.getString(res, *args)

    /**
     * `stepDelayMs` slows each sampling step on the stub, which lets tests observe a run mid-way
     * or keep a job running.
     */
    private fun open(stepDelayMs: Long = 0) {
        stub = StubServer(stepDelayMs = stepDelayMs).start()
        rule.connectTo(context, stub)
        val provider = ViewModelProvider(rule.activity)
        generation = provider[GenerationViewModel::class.java]
        tti = provider[TextToImageViewModel::class.java]
        val viewer = provider[MediaViewerViewModel::class.java]
        rule.setContent { ComfyChairTheme { NavHostLocals(viewer) { TextToImageScreen(generation, tti, { _, _ -> }) } } }
        await { tti.uiState.value.modelsLoaded && tti.hasValidConfiguration() }
    }

    private fun typePrompt(prompt: String) {
        // The prompt field shows its current text, or the hint when that text is empty, so the
        // field is found by whichever it displays; on the first call both prompt and match are the
        // hint.
        rule.onNodeWithText(tti.uiState.value.positivePrompt.ifEmpty { text(R.string.hint_describe_generation) }).performClick()
        // Once the field is clicked, the only node accepting text input is the editor, which
        // receives the new prompt.
        rule.onNode(hasSetTextAction()).performTextReplacement(prompt)
        rule.onNodeWithContentDescription(text(R.string.button_done)).performClick()
        // The view model's prompt changes only after Done, so this wait confirms that the edit was
        // committed.
        await { tti.uiState.value.positivePrompt == prompt }
    }

    /** A node of the options sheet's list, scrolled into view. */
    private fun inSheet(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The sheet's list is lazy, so the target must be scrolled into view before it exists as a
        // node.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
        return rule.onNode(matcher)
    }

    /**
     * Matches the text field whose label is the given string resource.
     */
    private fun field(label: Int) = inSheet(hasSetTextAction() and hasText(text(label)))

    private fun generate() = rule.onNodeWithText(text(R.string.button_generate)).performClick()

    /**
     * Reads the entry under the first key of `/history`, which is the only entry when a test has
     * run a single job.
     */
    private fun historyEntry(): JSONObject = JSONObject(stub.get("/history")).let { it.getJSONObject(it.keys().next()) }

    @Test
    fun aTypedPromptGivesTheStandInsImageWithProgressAndPreviewOnTheWay() {
        // A 100 ms step delay leaves time to see progress and a preview before the run ends.
        open(stepDelayMs = 100)
        typePrompt("a red fox in the snow")
        generate()

        await { generation.generationState.value.progress > 0 && tti.uiState.value.previewBitmap != null }
        // Any text containing "Step " is taken as the visible progress label.
        rule.onNode(hasText("Step ", substring = true)).assertExists()

        await { !generation.generationState.value.isGenerating && tti.uiState.value.generationOutputs.isNotEmpty() }
        val saved = historyEntry().getJSONObject("outputs").toString()
        val state = tti.uiState.value
        // The filename the screen shows must appear, quoted, among the outputs the stub saved.
        assertTrue(saved.contains("\"${state.currentImageFilename}\""))
        assertNotNull(state.previewBitmap)
        rule.onNodeWithContentDescription(text(R.string.content_description_generated_image)).assertExists()
        // Element 2 of the stored prompt array is the submitted graph; its text encoder inputs
        // must carry the typed prompt.
        assertTrue(historyEntry().getJSONArray("prompt").getJSONObject(2).inputsOf("CLIPTextEncode").toString().contains("a red fox"))
        // The outputs are kept for the next start.
        assertEquals(state.generationOutputs, MediaStateHolder.loadGenerationOutputs(context, TextToImageViewModel.OWNER_ID)?.first)
    }

    @Test
    fun theOptionsSetInTheSheetArriveInTheSubmittedGraph() {
        open()
        // Opens the workflow chooser through the chip, whose description includes the currently
        // selected workflow name.
        rule.onNode(hasContentDescription(text(R.string.content_description_workflow_chip, tti.uiState.value.selectedWorkflow))).performClick()
        rule.onNodeWithText("Stable Diffusion 1.5").performScrollTo().performClick()
        await { tti.uiState.value.selectedWorkflow == "Stable Diffusion 1.5" }
        // Expands every options section for this workflow, so all the fields below exist in the
        // sheet.
        OptionsSection.entries.forEach { OptionsSectionPrefs.setExpanded(context, tti.uiState.value.selectedWorkflowId, it, true) }

        rule.onNodeWithContentDescription(text(R.string.button_all_options)).performClick()
        field(R.string.label_steps).performTextReplacement("7")
        field(R.string.label_cfg).performTextReplacement("3.5")
        field(R.string.label_width).performTextReplacement("640")
        field(R.string.label_height).performTextReplacement("512")
        // The random-seed control is clicked before the seed is typed, so 1234 is the seed
        // asserted in the submitted graph.
        inSheet(hasContentDescription(text(R.string.label_random_seed))).performClick()
        field(R.string.label_seed).performTextReplacement("1234")
        // The checkpoint picker is found by its label plus the current value, then the other
        // checkpoint is chosen from its list.
        inSheet(hasContentDescription("${text(R.string.label_checkpoint)}, sd15.safetensors")).performClick()
        rule.onNodeWithText("sdxl.safetensors").performScrollTo().performClick()
        // Adds a LoRA; the graph is later expected to name detail.safetensors in its `LoraLoader`.
        inSheet(hasText(text(R.string.button_add_lora))).performClick()
        // Back closes the sheet so that the Generate button can be reached.
        Espresso.pressBack()
        generate()
        // Waits for the job to be registered before waiting on the stub, so `awaitIdle` cannot
        // pass before anything was queued.
        await { JobRegistry.queueState.value.ownJobs.isNotEmpty() }

        assertTrue(stub.awaitIdle())
        await { !generation.generationState.value.isGenerating }
        val graph = historyEntry().getJSONArray("prompt").getJSONObject(2)
        val sampler = graph.inputsOf("KSampler")
        // The three sampler values are compared as one list, so a failure shows all of them: 7
        // steps, cfg 3.5, seed 1234.
        assertEquals(listOf(7, 3.5, 1234L), listOf(sampler.getInt("steps"), sampler.getDouble("cfg"), sampler.getLong("seed")))
        assertEquals(listOf(640, 512), graph.inputsOf("EmptyLatentImage").let { listOf(it.getInt("width"), it.getInt("height")) })
        assertEquals("sdxl.safetensors", graph.inputsOf("CheckpointLoaderSimple").getString("ckpt_name"))
        assertEquals("detail.safetensors", graph.inputsOf("LoraLoader").getString("lora_name"))
    }

    @Test
    fun anEmptyPromptOrAnInvalidValueIsRefusedWithItsMessage() {
        open()
        // With an empty prompt the hint is shown again and Generate stays disabled.
        typePrompt("")
        rule.onNodeWithText(text(R.string.hint_describe_generation)).assertExists()
        rule.onNodeWithText(text(R.string.button_generate)).assertIsNotEnabled()

        typePrompt("a lighthouse")
        rule.onNodeWithText(text(R.string.button_generate)).assertIsEnabled()
        rule.onNodeWithContentDescription(text(R.string.button_all_options)).performClick()
        field(R.string.label_steps).performTextReplacement("0")
        // The expected message is the one `ValidationUtils` returns for "0", so the test follows
        // that wording rather than repeating it.
        rule.onNodeWithText(ValidationUtils.validateSteps("0", context)!!).assertExists()
        // With an invalid value, the Generate button is found by its invalid state description,
        // since its label may differ.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, text(R.string.state_generate_invalid)))
            .assertIsNotEnabled()
        // An empty history object shows that nothing reached the server.
        assertEquals("{}", stub.get("/history").trim())
    }

    @Test
    fun aSavedPresetIsAppliedFromTheLibrary() {
        open()
        typePrompt("a quiet harbour at dawn")
        rule.onNodeWithContentDescription(text(R.string.button_prompt_presets)).performClick()
        rule.onNodeWithText(text(R.string.prompt_presets_save_current)).performClick()
        rule.onNode(hasSetTextAction() and hasText(text(R.string.label_prompt_preset_name))).performTextReplacement("Harbour")
        rule.onNodeWithText(text(R.string.button_save)).performClick()
        // Saving is confirmed in storage itself, under the text-to-image screen type.
        await { PromptPresetStorage(context).getPresetsForScreen(ScreenType.TEXT_TO_IMAGE).any { it.name == "Harbour" } }

        // Changes the prompt, so that applying the preset is what restores the saved one.
        typePrompt("something else")
        rule.onNodeWithContentDescription(text(R.string.button_prompt_presets)).performClick()
        rule.onNodeWithText(text(R.string.prompt_presets_open_library)).performClick()
        rule.onNodeWithText("Harbour").performClick()
        await { tti.uiState.value.positivePrompt == "a quiet harbour at dawn" }
    }

    @Test
    fun theQueueSheetShowsAnotherClientsJobAndItsActionsReachTheStandIn() {
        // Slow steps: the first job runs until the test cancels it.
        open(stepDelayMs = 2000)
        generate()
        // Waits until this screen's job is executing, so the jobs queued next stay pending behind
        // it.
        await { JobRegistry.queueState.value.executingOwnerId == TextToImageViewModel.OWNER_ID }
        // Builds a second graph from the screen's own parameters with another prompt, and queues
        // it on the stub under a different client id.
        val params = tti.uiState.value.params.copy(positivePrompt = "a cat of another client")
        val other = WorkflowManager.prepareWorkflow(params.selectedWorkflowId, params)!!
        val otherId = stub.queue(other, "someone-else")
        rule.onNodeWithContentDescription(text(R.string.content_description_queue_menu)).performClick()
        // Queues this screen's next job at the front rather than the back.
        rule.onNodeWithText(text(R.string.menu_add_to_front_of_queue)).performClick()
        await { JobRegistry.queueState.value.ownJobs.size == 2 }
        // Splits this app's two jobs into the executing one and the waiting one by comparing
        // prompt ids.
        val (running, waiting) = JobRegistry.queueState.value.ownJobs.values.partition { it.promptId == JobRegistry.queueState.value.executingPromptId }
        val pending = JSONObject(stub.get("/queue")).getJSONArray("queue_pending")
        // Each pending entry is an array whose element 0 orders the queue and element 1 is the
        // prompt id; the lowest number is the front, which must be the waiting job queued to the
        // front.
        assertEquals(waiting.single().promptId, (0 until pending.length()).map { pending.getJSONArray(it) }.minBy { it.getInt(0) }.getString(1))
        // A third job, queued last, behind the other client's.
        generate()
        await { JobRegistry.queueState.value.ownJobs.size == 3 }
        // The third job's id is the one that is neither the running job nor the waiting one.
        val last = JobRegistry.queueState.value.ownJobs.keys.single { it != running.single().promptId && it != waiting.single().promptId }

        val openQueue = text(R.string.content_description_open_queue)
        // The queue is opened by the node whose click action carries the open-queue label, since
        // it has no matching text or description of its own.
        rule.onNode(SemanticsMatcher("opens the queue") { it.config.getOrNull(SemanticsActions.OnClick)?.label == openQueue })
            .performClick()

        // Moved to the front: queued again first, under a new id this app still follows.
        val moveToFront = text(R.string.content_description_move_job_to_front)
        // Two move-to-front buttons are expected; the second is clicked, and the wait after it
        // shows that it belonged to the last job.
        await { rule.onAllNodesWithContentDescription(moveToFront).fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription(moveToFront)[1].performClick()
        // Moving re-queues the job, so the old id must vanish both from the stub's queue and from
        // `JobRegistry`.
        await { !stub.get("/queue").contains(last) && last !in JobRegistry.queueState.value.ownJobs }
        // Whatever id remains beyond the running and waiting jobs is the re-queued one.
        val moved = JobRegistry.queueState.value.ownJobs.keys - setOf(running.single().promptId, waiting.single().promptId)
        assertEquals(1, moved.size)
        val queue = JSONObject(stub.get("/queue")).getJSONArray("queue_pending")
        // The re-queued job now has the lowest queue number, so it is first.
        assertEquals(moved.single(), (0 until queue.length()).map { queue.getJSONArray(it) }.minBy { it.getInt(0) }.getString(1))

        // The second remove button takes the waiting job out, as the wait on its id confirms.
        rule.onAllNodesWithContentDescription(text(R.string.content_description_remove_job))[1].performClick()
        await { !stub.get("/queue").contains(waiting.single().promptId) }
        // A removed job never ran, so the stub keeps no history for it.
        assertFalse(JSONObject(stub.get("/history")).has(waiting.single().promptId))
        await { rule.onAllNodes(hasText("a cat of another client")).fetchSemanticsNodes().isNotEmpty() }
        // The list holding the other client's job is scrolled to the clear-queue button, then the
        // clear is confirmed.
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("a cat of another client")))
            .performScrollToNode(hasText(text(R.string.button_clear_queue_confirm)))
        rule.onNodeWithText(text(R.string.button_clear_queue_confirm)).performClick()
        rule.onNodeWithText(text(R.string.button_clear)).performClick()
        // Clearing the queue also removes the other client's job.
        await { !stub.get("/queue").contains(otherId) }
        rule.onNodeWithContentDescription(text(R.string.content_description_cancel_job)).performClick()
        await { JobRegistry.queueState.value.ownJobs.isEmpty() }
        // The cancelled job has a history entry whose status is not completed.
        assertFalse(JSONObject(stub.get("/history")).getJSONObject(running.single().promptId).getJSONObject("status").getBoolean("completed"))
    }

    @Test
    fun aJobWhoseWebSocketDropsCompletesFromTheHistoryAfterReconnecting() {
        // A 300 ms step delay keeps the run going long enough to drop the socket before it ends.
        open(stepDelayMs = 300)
        generate()
        // Waits for the step before the last one, so the job finishes while the socket is down.
        await { generation.generationState.value.let { it.maxProgress > 1 && it.progress == it.maxProgress - 1 } }
        // Cancels the live web socket, making the connection enter its reconnecting state.
        ConnectionManager.clientOrNull!!.webSocket!!.cancel()
        await { ConnectionManager.webSocketState.value is WebSocketState.Reconnecting }
        // The stub finishes the job while the app is disconnected, so no completion message
        // reaches the app over the socket.
        assertTrue(stub.awaitIdle())
        await { ConnectionManager.webSocketState.value is WebSocketState.Connected }
        // After reconnecting, the screen gets its outputs from the history, as the filename check
        // below confirms.
        await { !generation.generationState.value.isGenerating && tti.uiState.value.generationOutputs.isNotEmpty() }
        assertTrue(historyEntry().getJSONObject("outputs").toString().contains(tti.uiState.value.currentImageFilename!!))
    }
}
