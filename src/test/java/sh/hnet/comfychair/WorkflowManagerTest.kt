/*
 * Exercises WorkflowManager end to end against a local StubServer. Every built-in workflow is
 * prepared with one shared set of generation parameters and queued. A LoRA chain is checked in a
 * prepared prompt graph, and a user workflow goes through its whole lifecycle. Validation results
 * are matched by type and content. The stub is started once for the class and holds the input
 * image and video that workflows reference by filename, while setUp resets the connection and the
 * user workflows before each test.
 */
package sh.hnet.comfychair

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.model.FieldTarget
import sh.hnet.comfychair.model.FieldValueType
import sh.hnet.comfychair.model.LoraSelection
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.inputsOf
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.viewmodel.base.ModelSlot

/**
 * The Robolectric runner supplies the Android application context that initialize and
 * StandInGraph.connect take, so these tests run on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class WorkflowManagerTest {

    companion object {
        /**
         * Shared by every test in the class; lateinit because it is only assigned in startStub,
         * which JUnit runs once before any test.
         */
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            stub = StubServer().start()
            // The input directory has to exist before files can be written into it.
            stub.inputDir.mkdirs()
            // Workflows that load an input image name it by the filename given in images below, so
            // the file must be on the server side before any prompt is queued.
            File(stub.inputDir, "source.png").writeBytes(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="))
            // The video input is written the same way, using the stub's own helper.
            StubServer.writeVideo(File(stub.inputDir, "source.mp4"))
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            // Disconnecting first means nothing in ConnectionManager is still talking to the stub
            // when it closes.
            ConnectionManager.disconnect()
            stub.close()
        }
    }

    private val models = StubServer.DEFAULT_MODELS
    /**
     * One parameter set is reused by every test, with numbers given as strings. The assertions
     * trace them through the graph, for example seed "42" showing up as the integer 42 in the
     * KSampler inputs.
     */
    private val params = GenerationParams(
        positivePrompt = "a lighthouse", negativePrompt = "blurry", width = "512", height = "384", length = "9",
        fps = "8", steps = "4", cfg = "5.0", seed = "42", denoise = "0.5", megapixels = "0.5", scaleBy = "1.5",
        stopAtClipLayer = "-2", upscaleMethod = "bilinear", sampler = "euler", scheduler = "simple",
        loraChain = listOf(LoraSelection("detail.safetensors", 0.7f), LoraSelection("style/ink.safetensors")),
        highnoiseLoraChain = listOf(LoraSelection("detail.safetensors")),
    ).let { p ->
        ModelSlot.entries.fold(p) { acc, slot ->
            acc.withSelection(slot, when (slot) {
                // The fold gives every ModelSlot a selection from the stub's model lists, so any
                // built-in workflow finds its loaders filled. The checkpoint takes the second
                // entry, the other listed slots take the first, and any slot not matched falls
                // through to the first text encoder.
                ModelSlot.CHECKPOINT -> models.getValue("checkpoints")[1]
                ModelSlot.UNET, ModelSlot.HIGHNOISE_UNET, ModelSlot.LOWNOISE_UNET -> models.getValue("diffusion_models")[0]
                ModelSlot.VAE, ModelSlot.AUDIO_VAE -> models.getValue("vae")[0]
                ModelSlot.LATENT_UPSCALE_MODEL -> models.getValue("latent_upscale_models")[0]
                ModelSlot.LORA, ModelSlot.HIGHNOISE_LORA, ModelSlot.LOWNOISE_LORA -> models.getValue("loras")[0]
                else -> models.getValue("text_encoders")[0]
            })
        }
    }
    /**
     * These filenames match the files written in startStub.
     */
    private val images = WorkflowManager.WorkflowImages(imageFilename = "source.png", videoFilename = "source.mp4")

    @Before
    fun setUp() {
        // Each test starts disconnected, with WorkflowManager initialized and all user workflows
        // removed. Only the built-ins remain, so counts and name lists are predictable.
        ConnectionManager.disconnect()
        WorkflowManager.initialize(ApplicationProvider.getApplicationContext())
        WorkflowManager.clearAllUserWorkflows()
    }

    @Test
    fun everyBuiltInWorkflowLoadsPreparesAndRunsOnTheServer() {
        val builtIns = WorkflowManager.getAllWorkflows().filter { it.isBuiltIn }
        // The exact count ties the test to the full set of built-ins; adding or dropping one
        // changes it.
        assertEquals(34, builtIns.size)
        // Every workflow is prepared and queued before any waiting, so the stub runs them as one
        // batch. The map keeps each workflow id with its prompt id for the history check.
        val submitted = builtIns.associate { workflow ->
            val prompt = WorkflowManager.prepareWorkflow(workflow.id, params, images)
            // The workflow id is the failure message, naming which built-in could not be prepared.
            assertNotNull(workflow.id, prompt)
            workflow.id to stub.queue(prompt!!, "test")
        }
        // Waits up to 60 seconds for the queue to drain; false means some prompt was still
        // pending.
        assertTrue(stub.awaitIdle(60_000))
        submitted.forEach { (id, promptId) ->
            val status = JSONObject(stub.get("/history/$promptId")).getJSONObject(promptId).getJSONObject("status")
            assertEquals(id, "success", status.getString("status_str"))
        }
    }

    @Test
    fun loraChainIsInsertedInOrderBehindTheModelLoader() {
        // Only params are passed here, and the tti_sdxl prompt is expected to build without the
        // input images.
        val prompt = JSONObject(WorkflowManager.prepareWorkflow("tti_sdxl", params)!!)
        // Nodes are keyed by id. Picking the LoraLoader nodes by class_type should find exactly
        // two, one for each entry of params.loraChain.
        val loras = prompt.keys().asSequence().filter { prompt.getJSONObject(it).getString("class_type") == "LoraLoader" }.toList()
        assertEquals(2, loras.size)
        val (first, second) = loras.map { prompt.getJSONObject(it).getJSONObject("inputs") }
        assertEquals("detail.safetensors", first.getString("lora_name"))
        // The strength comes from 0.7f in the first LoraSelection and is compared as a double with
        // a tolerance, because of float widening.
        assertEquals(0.7, first.getDouble("strength_model"), 1e-6)
        // Links are [node id, output index] pairs; the second LoRA's model input points at the
        // first LoRA.
        assertEquals(loras[0], second.getJSONArray("model").getString(0))
        val sampler = prompt.inputsOf("KSampler")
        // The sampler's model comes from the last LoRA, so the whole chain sits between the model
        // loader and KSampler.
        assertEquals(loras[1], sampler.getJSONArray("model").getString(0))
        assertEquals(42, sampler.getInt("seed"))
    }

    @Test
    fun userWorkflowIsAddedRenamedDuplicatedExportedAndDeleted() {
        // A minimal API-format graph with six nodes keyed by id, where links are written as [node
        // id, output index].
        val api = """{"1": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "sd15.safetensors"}},
            "2": {"class_type": "CLIPTextEncode", "inputs": {"text": "a cat", "clip": ["1", 1]}},
            "3": {"class_type": "EmptyLatentImage", "inputs": {"width": 640, "height": 480, "batch_size": 1}},
            "4": {"class_type": "KSampler", "inputs": {"model": ["1", 0], "seed": 7, "steps": 12, "cfg": 6.5,
              "sampler_name": "euler", "scheduler": "normal", "positive": ["2", 0], "negative": ["2", 0],
              "latent_image": ["3", 0], "denoise": 1.0}},
            "5": {"class_type": "VAEDecode", "inputs": {"samples": ["4", 0], "vae": ["1", 2]}},
            "6": {"class_type": "SaveImage", "inputs": {"images": ["5", 0], "filename_prefix": "mine"}}}"""
        // A float custom field aimed at node 4's denoise input, with a default of 0.9.
        val denoise = CustomField(
            "0123456789abcdef0123456789abcdef", "Denoise", FieldValueType.FLOAT, "0.9", listOf(FieldTarget("4", "denoise")),
        )
        // The mapping pairs each placeholder name with a (node id, input name) target. getOrThrow
        // fails the test with the Result's error.
        val added = WorkflowManager.addUserWorkflowWithMapping(
            "Mine", "my workflow", api, WorkflowType.TTI,
            mapOf("positive_text" to ("2" to "text"), "width" to ("3" to "width"), "steps" to ("4" to "steps")),
            listOf(denoise),
        ).getOrThrow()
        // The custom field becomes a placeholder named field_ plus its id, next to the three
        // mapped placeholders.
        assertEquals(setOf("positive_text", "width", "steps", "field_${denoise.id}"), WorkflowManager.getWorkflowPlaceholders(added.id))
        // Defaults are read from the mapped inputs of the original graph, so the width comes from
        // node 3's 640.
        assertEquals(640, WorkflowManager.getWorkflowDefaultsById(added.id)!!.width)
        assertEquals(listOf(denoise), WorkflowManager.getWorkflowById(added.id)!!.customFields)

        // customValues is keyed by field id, so 0.4 replaces the 0.9 default. The positive prompt
        // from params lands in node 2's text.
        val prepared = JSONObject(WorkflowManager.prepareWorkflow(added.id, params.copy(customValues = mapOf(denoise.id to "0.4")))!!)
        assertEquals(0.4, prepared.getJSONObject("4").getJSONObject("inputs").getDouble("denoise"), 1e-6)
        assertEquals("a lighthouse", prepared.getJSONObject("2").getJSONObject("inputs").getString("text"))

        assertTrue(WorkflowManager.updateUserWorkflowMetadata(workflowId = added.id, name = "Renamed", description = "d"))
        assertEquals("Renamed", WorkflowManager.getWorkflowById(added.id)!!.name)
        // The duplicate is a new entry that carries the same graph content.
        val copy = WorkflowManager.duplicateWorkflow(added.id, "Copy", "").getOrThrow()
        assertEquals(WorkflowManager.getWorkflowById(added.id)!!.jsonContent, copy.jsonContent)
        // Only user workflows are kept, in the order getAllWorkflows returns them.
        assertEquals(listOf("Copy", "Renamed"), WorkflowManager.getAllWorkflows().filterNot { it.isBuiltIn }.map { it.name })

        // API export gives back the graph with its original values, 640 and 0.9, not the params
        // used in prepareWorkflow.
        val exportedApi = JSONObject(WorkflowManager.exportWorkflowToComfyUIFormat(added.id).getOrThrow())
        assertEquals(640, exportedApi.getJSONObject("3").getJSONObject("inputs").getInt("width"))
        assertEquals(0.9, exportedApi.getJSONObject("4").getJSONObject("inputs").getDouble("denoise"), 1e-6)
        assertEquals("Renamed", JSONObject(WorkflowManager.exportWorkflowInternal(added.id).getOrThrow()).getString("name"))
        // Before any connection the UI-format export fails. After connecting, the loop polls every
        // 20 ms for up to 10 seconds until the node type registry is populated, and then the
        // export must succeed.
        assertTrue(WorkflowManager.exportWorkflowToComfyUIUiFormat(added.id).isFailure)
        StandInGraph.connect(ApplicationProvider.getApplicationContext(), stub, "s")
        val end = System.currentTimeMillis() + 10_000
        while (!ConnectionManager.nodeTypeRegistry.isPopulated && System.currentTimeMillis() < end) Thread.sleep(20)
        val ui = JSONObject(WorkflowManager.exportWorkflowToComfyUIUiFormat(added.id).getOrThrow())
        // The six graph nodes give six UI nodes.
        assertEquals(6, ui.getJSONArray("nodes").length())

        assertTrue(WorkflowManager.deleteUserWorkflow(added.id))
        assertNull(WorkflowManager.getWorkflowById(added.id))
        // A built-in workflow cannot be deleted: the call returns false and the workflow is still
        // found.
        assertFalse(WorkflowManager.deleteUserWorkflow("tti_sdxl"))
        assertNotNull(WorkflowManager.getWorkflowById("tti_sdxl"))
    }

    @Test
    fun validationNamesWhatIsWrong() {
        fun validate(json: String) = WorkflowManager.validateWorkflow(json, WorkflowType.TTI)
        // Unparseable text gives InvalidJson, checked by type only.
        assertTrue(validate("{nodes:") is WorkflowValidationResult.InvalidJson)
        // Missing keys are listed by path. A graph without a top-level nodes key reports nodes,
        // and a node without inputs is reported as 1.inputs.
        assertEquals(WorkflowValidationResult.MissingKeys(listOf("nodes")), validate("""{"1": {"class_type": "SaveImage"}}"""))
        assertEquals(
            WorkflowValidationResult.MissingKeys(listOf("1.inputs")),
            validate("""{"nodes": {"1": {"class_type": "SaveImage"}}}"""),
        )
        // A TTI workflow needs positive_text; having only negative_text reports positive_text as
        // missing.
        assertEquals(
            WorkflowValidationResult.MissingPlaceholders(listOf("positive_text")),
            validate("""{"nodes": {"1": {"class_type": "CLIPTextEncode", "inputs": {"text": "{{negative_text}}"}}}}"""),
        )
        // With the filename sdxl the result is InvalidFilename, even though the content is also
        // empty.
        assertTrue(WorkflowManager.validateWorkflowFile("sdxl", "{}") is WorkflowValidationResult.InvalidFilename)
        // Adding an empty graph fails through the returned Result rather than by throwing.
        assertTrue(WorkflowManager.addUserWorkflowWithMapping("X", "", "{}", WorkflowType.TTI, emptyMap(), emptyList()).isFailure)
    }
}
