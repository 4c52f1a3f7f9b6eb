/*
 * Drives WorkflowEditorActivity under Robolectric through each of its intent factories, with
 * ConnectionManager pointed at a StubServer that the companion starts once for the whole class.
 * Each test resets the connection and the user workflows in setUp. It may then connect and wait
 * for the model cache, and it launches the activity for a result through open. After that it mixes
 * direct WorkflowEditorViewModel calls with Compose semantics actions. Outcomes are checked in the
 * view model's graph, in the activity's result extras, or in what WorkflowManager stores and
 * prepares afterwards.
 */
package sh.hnet.comfychair

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.CustomFields
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.ui.components.workflow.EditorMode
import sh.hnet.comfychair.ui.screens.CANVAS_TAG
import sh.hnet.comfychair.util.FieldMappingAnalyzer
import sh.hnet.comfychair.viewmodel.WorkflowEditorViewModel
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.NodeBrowserTree
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.WorkflowGraph
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine
import sh.hnet.comfychair.workflow.WorkflowParser

/** The workflow editor opened through its intents, against the ComfyUI stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorkflowEditorActivityTest {

    companion object {
        /**
         * Shared by every test and lateinit, so it can be used only after startStub has run at
         * class setup.
         */
        private lateinit var stub: StubServer

        @BeforeClass
        @JvmStatic
        fun startStub() {
            // The server is started once for the class, so every connect in every test reaches
            // this same instance.
            stub = StubServer().start()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            // The disconnect comes before the close, so the shared ConnectionManager is left with
            // no connection to a server that is shutting down.
            ConnectionManager.disconnect()
            stub.close()
        }
    }

    /**
     * The rule is empty because each test launches its own activity through ActivityScenario; the
     * rule supplies only the semantics finders, waitForIdle and the main clock.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // These singletons outlive a test, so they are reset here. Disconnecting means a test that
        // never calls connect runs with no server. Clearing user workflows keeps the single()
        // lookups on saved workflows unambiguous.
        ConnectionManager.disconnect()
        WorkflowManager.initialize(context)
        WorkflowManager.clearAllUserWorkflows()
    }

    /**
     * Blocks the test thread until the model cache reports isLoaded, so the editor opens against a
     * loaded cache.
     */
    private fun connect() = runBlocking {
        StandInGraph.connect(context, stub)
        // withTimeout throws if the cache is not loaded within 20 seconds, which fails the test
        // instead of hanging it.
        withTimeout(20_000) { ConnectionManager.modelCache.first { it.isLoaded } }
    }

    /**
     * Launches for a result so that scenario.result can be read after the activity finishes. It
     * waits for composition to settle, then takes the view model from the activity's
     * ViewModelStore, which is the instance the screen is bound to.
     */
    private fun open(intent: Intent): Pair<ActivityScenario<WorkflowEditorActivity>, WorkflowEditorViewModel> {
        val scenario = ActivityScenario.launchActivityForResult<WorkflowEditorActivity>(intent)
        compose.waitForIdle()
        // onActivity runs its block before returning, so viewModel is assigned by the time it is
        // read below.
        lateinit var viewModel: WorkflowEditorViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[WorkflowEditorViewModel::class.java] }
        return scenario to viewModel
    }

    /**
     * The !! throws if no graph is loaded; tests read it only after open has waited for idle.
     */
    private val WorkflowEditorViewModel.graph: WorkflowGraph get() = uiState.value.graph!!

    /**
     * first throws when no node has the type; when several match, the one earliest in the node
     * list wins.
     */
    private fun WorkflowGraph.idOf(classType: String) = nodes.first { it.classType == classType }.id

    /**
     * Tap targets built for direct view-model calls: an output is identified by node and index
     * with an empty name, an input by node and name with index 0, and the offset is left at zero.
     */
    private fun output(nodeId: String, index: Int) = SlotPosition(nodeId, "", true, index, Offset.Zero, null)

    private fun input(nodeId: String, name: String) = SlotPosition(nodeId, name, false, 0, Offset.Zero, null)

    /** Each link as source type and slot, target type (with its text) and input, sorted. */
    private fun links(graph: WorkflowGraph): List<String> {
        // A label is the class type plus the literal text input, if there is one, so the two
        // CLIPTextEncode nodes stay apart and node ids play no part. For example, output 1 of a
        // loader linked to the clip input of an encoder holding "cat" reads
        // CheckpointLoaderSimple:1->CLIPTextEncodecat.clip.
        val byId = graph.nodes.associateBy { it.id }
        fun label(id: String) = byId.getValue(id).let { it.classType + ((it.inputs["text"] as? InputValue.Literal)?.value ?: "") }
        // Sorting makes the comparison ignore the order in which edges sit in the graph.
        return graph.edges.map { "${label(it.sourceNodeId)}:${it.sourceOutputIndex}->${label(it.targetNodeId)}.${it.targetInputName}" }.sorted()
    }

    @Test
    fun aBuiltInWorkflowOpensWithItsNodesAndLinksLaidOut() {
        connect()
        val (_, viewModel) = open(WorkflowEditorActivity.createIntent(context, "tti_sd"))
        val graph = viewModel.graph
        assertEquals(8, graph.nodes.size)
        assertEquals(10, graph.edges.size)
        assertTrue(graph.nodes.all { it.width > 0f && it.height > 0f })
        // Distinct positions means no two nodes were laid out on the same point.
        assertEquals(graph.nodes.size, graph.nodes.map { it.x to it.y }.distinct().size)
        // Links reach the definitions' types, and every link runs left to right.
        assertTrue(graph.edges.all { it.slotType != null })
        val byId = graph.nodes.associateBy { it.id }
        // The comparison is strict, so a link between two nodes in the same column would fail.
        assertTrue(graph.edges.all { byId.getValue(it.sourceNodeId).x < byId.getValue(it.targetNodeId).x })
        compose.onNodeWithTag(CANVAS_TAG).assertExists()
        // The toolbar shows the name the built-in workflow is registered under.
        compose.onNodeWithText(WorkflowManager.getWorkflowById("tti_sd")!!.name).assertExists()
    }

    @Test
    fun aNodeValueEditedInTheSheetComesBackInThePreparedWorkflow() {
        connect()
        val (_, viewModel) = open(WorkflowEditorActivity.createIntent(context, "tti_sd"))
        // In this mode a node tap opens its value sheet, as the mode check below confirms.
        viewModel.onNodeTapped(viewModel.graph.idOf("KSampler"))
        compose.waitForIdle()
        assertEquals(EditorMode.NODE_VALUES, viewModel.uiState.value.mode)
        // The field is found by its current text, which assumes it is the only editable field
        // showing "1.0".
        compose.onNode(hasSetTextAction() and hasText("1.0")).performTextReplacement("0.5")
        compose.waitForIdle()

        // prepareWorkflow applies the sheet's edit, so node "6", whose sheet was edited, carries
        // denoise 0.5 in the prompt.
        val prompt = JSONObject(WorkflowManager.prepareWorkflow("tti_sd", GenerationParams())!!)
        assertEquals(0.5, prompt.getJSONObject("6").getJSONObject("inputs").getDouble("denoise"), 1e-9)
        // Placeholders are the app's, so they are not offered.
        assertFalse(viewModel.uiState.value.nodeAttributeEdits.getValue("6").containsKey("steps"))

        // Resetting the value shows the workflow's own value in the field again.
        compose.onNodeWithContentDescription(context.getString(R.string.content_description_reset_value)).performClick()
        compose.waitForIdle()
        // After the reset the field shows the workflow's "1.0" again.
        compose.onNode(hasSetTextAction() and hasText("1.0")).assertExists()
    }

    @Test
    fun aNodeAddedFromTheBrowserIsLinkedOnlyToAMatchingInputAndSaved() {
        connect()
        val (scenario, viewModel) = open(WorkflowEditorActivity.createIntentForEditingExisting(context, "tti_sd"))
        // The toolbar's add button opens the node browser, and its only text field is the search
        // box.
        compose.onNodeWithContentDescription(context.getString(R.string.workflow_editor_add_node)).performClick()
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).performTextInput("PreviewImage")
        compose.waitForIdle()
        // The entry is matched by substring on its display name.
        compose.onNode(hasClickAction() and hasText("Preview Image", substring = true)).performClick()
        compose.waitForIdle()
        // Ids are read after the add, because the new node's id is assigned by the editor.
        val preview = viewModel.graph.idOf("PreviewImage")
        val decode = viewModel.graph.idOf("VAEDecode")
        val sampler = viewModel.graph.idOf("KSampler")

        // IMAGE does not fit a LATENT input: the link is refused.
        viewModel.onOutputSlotTapped(output(decode, 0))
        // The output tap above arms a pending link from decode's output 0; this input tap tries to
        // complete it.
        viewModel.onInputSlotTapped(input(sampler, "latent_image"))
        assertTrue(viewModel.graph.edges.none { it.sourceNodeId == decode && it.targetNodeId == sampler })
        // No fresh output tap comes before this one, so the pending link is still armed after the
        // refusal and completes to the images input.
        viewModel.onInputSlotTapped(input(preview, "images"))
        assertTrue(viewModel.graph.edges.any { it.sourceNodeId == decode && it.targetNodeId == preview && it.targetInputName == "images" })

        // Saving an existing workflow enters mapping mode first, and only Finish ends the
        // activity.
        compose.onNodeWithContentDescription(context.getString(R.string.button_save)).performClick()
        compose.waitForIdle()
        assertTrue(viewModel.uiState.value.isMappingMode)
        compose.onNodeWithContentDescription(context.getString(R.string.button_finish)).performClick()
        compose.waitForIdle()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The result extra names a new workflow; the check below shows the built-in one is still
        // built in.
        val saved = WorkflowManager.getWorkflowById(scenario.result.resultData.getStringExtra(WorkflowEditorActivity.RESULT_WORKFLOW_ID)!!)!!
        val nodes = JSONObject(saved.jsonContent).getJSONObject("nodes")
        val previewJson = nodes.getJSONObject(preview)
        assertEquals("PreviewImage", previewJson.getString("class_type"))
        // Links are stored as arrays whose element 0 is the source node's id.
        assertEquals(decode, previewJson.getJSONObject("inputs").getJSONArray("images").getString(0))
        // Node "3" keeps the placeholder in its text input when saved.
        assertEquals("{{positive_text}}", nodes.getJSONObject("3").getJSONObject("inputs").getString("text"))
        assertTrue(WorkflowManager.getWorkflowById("tti_sd")!!.isBuiltIn)

        // Subfolders whose names differ only in case both stay in the browser's tree.
        fun node(category: String) = NodeTypeDefinition("Node $category", category, emptyList(), emptyList())
        // Both categories fall under one built-in group whose count is 2, so neither node is
        // dropped over a case-only name clash.
        assertEquals(2, NodeBrowserTree.build(listOf(node("image/video"), node("image/Video"))).builtIn.single().count)
    }

    /** Holds a finger on [socket] (graph units) for longer than a long press, at zoom 1 with the socket at the canvas' middle. */
    private fun longPress(viewModel: WorkflowEditorViewModel, socket: Offset) {
        val canvas = compose.onNodeWithTag(CANVAS_TAG)
        val middle = canvas.fetchSemanticsNode().size.let { Offset(it.width / 2f, it.height / 2f) }
        // At zoom 1 a graph point p sits on screen at p plus the offset. For example, middle (540,
        // 960) and socket (300, 200) give the offset (240, 760), which puts the socket exactly
        // under the middle.
        viewModel.onTransform(1f, middle - socket)
        compose.waitForIdle()
        canvas.performTouchInput { down(middle) }
        // The canvas times the press on the wall clock.
        Thread.sleep(700)
        // The Compose clock is advanced as well, so both clocks are past the long press before the
        // finger lifts.
        compose.mainClock.advanceTimeBy(100)
        canvas.performTouchInput { up() }
        compose.waitForIdle()
    }

    @Test
    fun aSocketsMenuAddsANodeThatFitsItLinkedAndDisconnectsAnInput() {
        connect()
        val (_, viewModel) = open(WorkflowEditorActivity.createIntentForEditingExisting(context, "tti_sd"))
        val decode = viewModel.graph.nodes.first { it.classType == "VAEDecode" }
        // Outputs sit on the node's right edge, and outputSlotY gives output 0's height within the
        // node.
        longPress(viewModel, Offset(decode.x + decode.width, decode.y + WorkflowLayoutEngine.outputSlotY(decode, 0)))
        // The long press opened the socket's menu, and this item opens the browser filtered for
        // that socket.
        compose.onNodeWithText(context.getString(R.string.menu_editor_add_node)).performClick()
        compose.waitForIdle()

        // Only types with an input that takes an IMAGE are offered.
        compose.onNode(hasSetTextAction()).performTextInput("Latent")
        compose.waitForIdle()
        // Empty Latent Image has no IMAGE input, so it is not listed.
        compose.onNode(hasClickAction() and hasText("Empty Latent Image", substring = true)).assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement("PreviewImage")
        compose.waitForIdle()
        compose.onNode(hasClickAction() and hasText("Preview Image", substring = true)).performClick()
        compose.waitForIdle()
        val preview = viewModel.graph.nodes.first { it.classType == "PreviewImage" }
        // The new node arrives already linked from the pressed output.
        assertTrue(viewModel.graph.edges.any { it.sourceNodeId == decode.id && it.targetNodeId == preview.id && it.targetInputName == "images" })
        // It is placed to the right of the node it was added from.
        assertTrue(preview.x > decode.x)

        // Inputs sit on the node's left edge, and rowCenterY(0) gives the height of the first
        // input row.
        longPress(viewModel, Offset(preview.x, preview.y + WorkflowLayoutEngine.rowCenterY(0)))
        compose.onNodeWithText(context.getString(R.string.menu_editor_disconnect)).performClick()
        compose.waitForIdle()
        // Disconnect removes the input's link, leaving no edge into the preview node.
        assertTrue(viewModel.graph.edges.none { it.targetNodeId == preview.id })
    }

    @Test
    fun aSubgraphPackedAndUnpackedKeepsItsLinks() {
        connect()
        val (_, viewModel) = open(WorkflowEditorActivity.createIntentForEditingExisting(context, "tti_sd"))
        val before = links(viewModel.graph)
        val encoders = viewModel.graph.nodes.filter { it.classType == "CLIPTextEncode" }.map { it.id }
        // In edit mode each tap adds the node to the selection, so both encoders are selected
        // before packing.
        encoders.forEach(viewModel::onNodeTapped)
        viewModel.makeSubgraph("Prompts")
        val instance = viewModel.graph.nodes.single { it.isSubgraphInstance }
        assertTrue(viewModel.graph.nodes.none { it.classType == "CLIPTextEncode" })
        // The encoders' two links to the sampler now leave from the instance.
        assertEquals(2, viewModel.graph.edges.count { it.sourceNodeId == instance.id })

        // Opening the subgraph pushes a level onto subgraphPath, and goToLevel(0) returns to the
        // top graph.
        viewModel.openSubgraph(instance.id)
        assertEquals(listOf("Prompts"), viewModel.uiState.value.subgraphPath.map { it.name })
        assertEquals(2, viewModel.graph.nodes.count { it.classType == "CLIPTextEncode" })
        viewModel.goToLevel(0)

        // The selection is cleared first, so the tap below selects only the instance.
        viewModel.onTapOutsideNodes()
        viewModel.onNodeTapped(instance.id)
        viewModel.unpackSubgraph()
        assertTrue(viewModel.graph.nodes.none { it.isSubgraphInstance })
        // Links are compared by label rather than id, so they match even if unpacking assigns new
        // ids.
        assertEquals(before, links(viewModel.graph))
    }

    @Test
    fun theMappingOfAnImportReturnsItsMappingsAndCustomFields() {
        // The test never connects, so the analyzer gets whatever registry ConnectionManager holds
        // after disconnect.
        val json = """{"1": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "sd15.safetensors"}},
            "2": {"class_type": "CLIPTextEncode", "inputs": {"text": "a cat", "clip": ["1", 1]}},
            "3": {"class_type": "SaveImage", "inputs": {"images": ["1", 0], "filename_prefix": "mine"}}}"""
        // WorkflowParser(false) keeps subgraph instances instead of flattening them.
        val state = FieldMappingAnalyzer.createFieldMappingState(
            context, WorkflowParser(false).parse(json), WorkflowType.TTI, ConnectionManager.nodeTypeRegistry,
        )
        val (scenario, viewModel) = open(WorkflowEditorActivity.createIntentForMapping(context, json, "Imported", "", state))

        // A required field left unmapped blocks finishing; a tap on its node maps it again.
        viewModel.clearField(FieldMappingAnalyzer.POSITIVE_TEXT)
        // While a required field is unmapped, the finish button carries the blocked description,
        // and tapping it leaves the activity open.
        compose.onNodeWithContentDescription(context.getString(R.string.content_description_finish_blocked)).performClick()
        compose.waitForIdle()
        scenario.onActivity { assertFalse(it.isFinishing) }
        viewModel.onNodeTapped("2")

        // Field pick lists pickable values, and single() fails unless node "3" offers exactly one.
        viewModel.startFieldPick()
        viewModel.onValuePicked(viewModel.uiState.value.fieldPick!!.targets.single { it.nodeId == "3" })
        compose.waitForIdle()
        // The dialog's only text field takes the custom field's name.
        compose.onNode(hasSetTextAction()).performTextInput("Prefix")
        compose.onNodeWithText(context.getString(R.string.button_add)).performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription(context.getString(R.string.button_finish)).performClick()
        compose.waitForIdle()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        val data = scenario.result.resultData
        // Mappings are keyed by field name, and each holds the nodeId and inputKey it points to.
        val positive = JSONObject(data.getStringExtra(WorkflowEditorActivity.RESULT_MAPPINGS)!!).getJSONObject(FieldMappingAnalyzer.POSITIVE_TEXT)
        assertEquals("2" to "text", positive.getString("nodeId") to positive.getString("inputKey"))
        val field = CustomFields.fromJson(JSONArray(data.getStringExtra(WorkflowEditorActivity.RESULT_CUSTOM_FIELDS)!!)).single()
        assertEquals("Prefix", field.name)
        // The default comes from the picked input's value in the imported workflow.
        assertEquals("mine", field.default)
        assertEquals("3" to "filename_prefix", field.targets.single().let { it.nodeId to it.input })
    }

    @Test
    fun aWorkflowCreatedFromScratchIsSavedAndListed() {
        connect()
        // Without a workflow id the editor opens an empty graph in EDIT mode.
        val (scenario, viewModel) = open(WorkflowEditorActivity.createIntent(context))
        assertEquals(EditorMode.EDIT, viewModel.uiState.value.mode)
        val registry = ConnectionManager.nodeTypeRegistry
        viewModel.addNode(registry.getNodeDefinition("CheckpointLoaderSimple")!!)
        viewModel.addNode(registry.getNodeDefinition("CLIPTextEncode")!!)
        val loader = viewModel.graph.idOf("CheckpointLoaderSimple")
        val encoder = viewModel.graph.idOf("CLIPTextEncode")
        // The loader's output 1 is wired to the encoder's clip input.
        viewModel.onOutputSlotTapped(output(loader, 1))
        viewModel.onInputSlotTapped(input(encoder, "clip"))

        // A new workflow's save asks for a name and a type before Finish becomes available.
        compose.onNodeWithContentDescription(context.getString(R.string.button_save)).performClick()
        compose.waitForIdle()
        // The name field is found by its label text.
        compose.onNode(hasSetTextAction() and hasText(context.getString(R.string.label_workflow_name))).performTextInput("From scratch")
        compose.onNodeWithText(context.getString(R.string.label_workflow_type)).performClick()
        compose.waitForIdle()
        compose.onNodeWithText(context.getString(R.string.workflow_section_tti)).performClick()
        // This is the dialog's save button, found by text instead of the toolbar's content
        // description.
        compose.onNodeWithText(context.getString(R.string.button_save)).performClick()
        compose.waitForIdle()
        compose.onNodeWithContentDescription(context.getString(R.string.button_finish)).performClick()
        compose.waitForIdle()

        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        val listed = WorkflowManager.getAllWorkflows().single { it.name == "From scratch" }
        assertEquals(WorkflowType.TTI, listed.type)
        val nodes = JSONObject(listed.jsonContent).getJSONObject("nodes")
        // The test never set the encoder's text; saving as a TTI workflow filled in the
        // placeholder.
        assertEquals("{{positive_text}}", nodes.getJSONObject(encoder).getJSONObject("inputs").getString("text"))
        assertEquals(loader, nodes.getJSONObject(encoder).getJSONObject("inputs").getJSONArray("clip").getString(0))
    }
}
