/*
 * Runs the workflow library screens under Robolectric against a StubServer and checks the results
 * in both the UI and WorkflowManager's stored workflows. Each test calls connect, shows a screen
 * inside a host that also carries error snackbars, and acts through the semantics tree. Screens
 * start activities for a result (the file picker, the editor, document creation), and the activity
 * shadow only records those intents, so answer hands each one its result; the screen must launch
 * first. WorkflowManager is global and is emptied of user workflows before each test, and the
 * connection and stub are shut down after each. A test's import only counts once the stored
 * workflow, filled with a prompt, runs to success on the server.
 */
package sh.hnet.comfychair.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowEditorActivity
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.waitWithLooper
import sh.hnet.comfychair.ui.components.ErrorSnackbars
import sh.hnet.comfychair.viewmodel.WorkflowEditorViewModel
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel
import sh.hnet.comfychair.viewmodel.base.GenerationParams
import java.io.ByteArrayOutputStream
import java.io.File

/** The workflow library against the ComfyUI stand-in: importing from a file or the server, and the row actions. */
@RunWith(RobolectricTestRunner::class)
class WorkflowLibraryTest {
    /**
     * A rule with a real ComponentActivity, so shadowOf(rule.activity) can see the intents the
     * screens start and deliver results back to them.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Read on each access, so it is only usable once the rule has launched its activity, as in
     * setUp and the tests.
     */
    private val context: Context get() = rule.activity
    /**
     * Null until connect runs; tearDown closes it only when set, so a test that never connects
     * still tears down.
     */
    private var stub: StubServer? = null
    /**
     * Every workflow id passed to a screen's open callback, in order; tests expect exactly the one
     * workflow they imported or copied.
     */
    private val opened = mutableListOf<String>()
    /**
     * Assigned only in connect, so every test that shows a screen must connect first.
     */
    private lateinit var viewModel: WorkflowManagementViewModel

    /**
     * WorkflowManager is a singleton shared by all tests in the process.
     */
    @Before
    fun setUp() {
        // Removing user workflows keeps names left by an earlier test from breaking the single { }
        // lookups; built-in workflows stay, which deletingABuiltInWorkflowIsRefused needs.
        WorkflowManager.initialize(rule.activity)
        WorkflowManager.clearAllUserWorkflows()
    }

    /**
     * The client is disconnected before the server it talks to is closed.
     */
    @After
    fun tearDown() {
        // Drops the global connection so the next test starts disconnected.
        ConnectionManager.disconnect()
        stub?.close()
    }

    /**
     * Starts the server, keeps it for tearDown and for the generation check, connects, and only
     * then builds the view model the screens take.
     */
    private fun connect(server: StubServer) {
        stub = server.start()
        StandInGraph.connect(context, server)
        viewModel = WorkflowManagementViewModel()
    }

    /**
     * Puts the screen and a SnackbarHost in one Box and feeds the same host state to
     * ErrorSnackbars, so errors raised by the screen appear as text the tests can wait for;
     * remember keeps one host state across recompositions.
     */
    private fun show(content: @Composable () -> Unit) = rule.setContent {
        val host = remember { SnackbarHostState() }
        Box {
            content()
            SnackbarHost(host)
        }
        ErrorSnackbars(host)
    }

    /**
     * The third callback is the one screens call to open a workflow, so opened collects its ids;
     * the others do nothing.
     */
    private fun showLibrary() = show { WorkflowsSettingsScreen(viewModel, {}, { opened += it }, {}) }

    /**
     * Formats a string resource the way the UI does; for example, label_copy_name with "Renamed"
     * gives the copy name asserted after duplicating.
     */
    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Waits for [condition], running the main looper (where server answers resume) meanwhile. */
    private fun await(condition: () -> Boolean) = rule.waitWithLooper(10_000, condition)

    /**
     * Polls the semantics tree for up to 10 seconds; with substring, a fragment such as "reroute
     * node(s) removed" matches a longer text.
     */
    private fun awaitText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the next activity started for a result, once it has been started. */
    private fun answer(result: Intent, code: Int = Activity.RESULT_OK): Intent {
        // The shadow records started activities instead of running them.
        val shadow = shadowOf(rule.activity)
        // The result can only be delivered once the screen has launched its request, which may
        // happen after a coroutine resumes.
        await { shadow.peekNextStartedActivity() != null }
        // Taking the intent off the shadow's queue, rather than peeking, keeps a later answer from
        // picking up the same one.
        val started = shadow.nextStartedActivity
        // Hands the result to the launcher that started the intent, as the system would when the
        // activity finishes.
        shadow.receiveResult(started, code, result)
        // Lets the result callback and any recomposition it causes finish before the caller
        // asserts anything.
        rule.waitForIdle()
        // Returned so callers can check what was launched, as export does with
        // ACTION_CREATE_DOCUMENT.
        return started
    }

    private fun fileUri(name: String, content: String? = null): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { content?.let(::writeText) })

    /** The import dialog: the type chosen, the name typed, then Continue. */
    private fun fillImportDialog(name: String, proposed: String, type: Int = R.string.workflow_section_tti) {
        // Opens the type dropdown, whose field is found by its label.
        rule.onNodeWithText(text(R.string.label_workflow_type)).performClick()
        // The type's text also shows in the field, so only the copy inside the popup is the menu
        // item.
        rule.onNode(hasText(text(type)) and hasAnyAncestor(isPopup())).performClick()
        // The name field starts with the proposed name, which tests pass as the file name without
        // ".json": importing "mine.json" proposes "mine".
        rule.onNode(hasSetTextAction() and hasText(proposed)).performTextReplacement(name)
        // Continue is what checks the file against the server, as
        // aFileWithANodeTypeTheServerLacksShowsTheMissingNodes shows, and then starts the editor
        // that mapPrompt answers.
        rule.onNodeWithText(text(R.string.button_continue)).performClick()
    }

    /** Picks [content] as the file [fileName] through the add menu. */
    private fun importFile(fileName: String, content: String) {
        // Opens the add menu; choosing "from file" launches the picker, which answer then gives
        // the file.
        rule.onNodeWithContentDescription(text(R.string.content_description_add_workflow)).performClick()
        rule.onNodeWithText(text(R.string.button_workflow_from_file)).performClick()
        answer(Intent().setData(fileUri(fileName, content)))
    }

    /** The editor's mapping result: the prompt field on node 2's text. */
    private fun mapPrompt() = answer(
        Intent().putExtra("result_mappings", """{"positive_text": {"nodeId": "2", "inputKey": "text"}}""")
            .putExtra("result_custom_fields", "[]"),
    )

    /** The imported workflow is listed, was opened, and runs on the stand-in with the prompt filled in. */
    private fun assertImportedAndGenerates(name: String) {
        // Waits for storage first, since the import finishes asynchronously, and only then for the
        // row in the list.
        await { WorkflowManager.getAllWorkflows().any { it.name == name } }
        awaitText(name)
        // single also proves the import stored exactly one workflow under that name.
        val workflow = WorkflowManager.getAllWorkflows().single { it.name == name }
        assertEquals(WorkflowType.TTI, workflow.type)
        // The screen opened the new workflow once, and nothing else.
        assertEquals(listOf(workflow.id), opened)
        // prepareWorkflow fills the mapping positive_text → node "2" input "text" with the prompt;
        // the !! fails the test when it returns null.
        val prompt = JSONObject(WorkflowManager.prepareWorkflow(workflow.id, GenerationParams(positivePrompt = "a lighthouse"))!!)
        assertEquals("a lighthouse", prompt.getJSONObject("2").getJSONObject("inputs").getString("text"))
        val server = stub!!
        // queue sends the prepared graph to the server and returns its id, the key of its /history
        // entry.
        val id = server.queue(prompt.toString())
        // awaitIdle returns false if the queue has not finished in time.
        assertTrue(server.awaitIdle())
        // The graph ran to success on the server, so the import produced a runnable workflow.
        assertEquals("success", JSONObject(server.get("/history/$id")).getJSONObject(id).getJSONObject("status").getString("status_str"))
    }

    /**
     * Import from file, step by step: the picker returns "mine.json", the dialog sets type and
     * name, the editor's result maps the prompt, and the workflow is stored, opened and run.
     */
    @Test
    fun anApiFileIsImportedTypedNamedAndMappedThenListedAndGenerates() {
        connect(StubServer())
        showLibrary()
        importFile("mine.json", API)
        fillImportDialog("My API workflow", proposed = "mine")
        mapPrompt()
        assertImportedAndGenerates("My API workflow")
    }

    /**
     * The UI graph has a Reroute between the prompt and the sampler, so its conversion yields one
     * note, shown as a snackbar whose View button lists it.
     */
    @Test
    fun aUiFileIsConvertedWithItsNotesShownThenImportedAndGenerates() {
        connect(StubServer())
        showLibrary()
        importFile("graph.json", UI)
        fillImportDialog("From the editor", proposed = "graph")
        mapPrompt()
        assertImportedAndGenerates("From the editor")
        // The plural with count 1 and format argument 1 is the text for a single conversion note.
        awaitText(context.resources.getQuantityString(R.plurals.msg_litegraph_conversion_notes, 1, 1))
        rule.onNodeWithText(text(R.string.button_view)).performClick()
        awaitText("reroute node(s) removed", substring = true)
    }

    /**
     * Renaming SaveImage in the graph leaves one node class the server does not offer.
     */
    @Test
    fun aFileWithANodeTypeTheServerLacksShowsTheMissingNodes() {
        connect(StubServer())
        showLibrary()
        importFile("custom.json", API.replace("\"SaveImage\"", "\"FancySaveNode\""))
        fillImportDialog("Custom", proposed = "custom")
        awaitText(text(R.string.title_missing_on_server))
        rule.onNodeWithText("FancySaveNode").assertExists()
        // The editor was never launched, so the import stopped at the missing-node dialog.
        assertTrue(shadowOf(rule.activity).peekNextStartedActivity() == null)
        // Nothing was stored either.
        assertTrue(WorkflowManager.getAllWorkflows().none { it.name == "Custom" })
    }

    /**
     * Eight API workflows in a folder and one UI file make nine; "portr" narrows them to one,
     * which is then imported like a local file.
     */
    @Test
    fun theServersWorkflowsAreListedSearchedAndOneImported() {
        // associate keys each entry by its server path; the rows show the bare name, as in "Sketch
        // 1".
        val files = (1..8).associate { "folder/Sketch $it.json" to API } + ("Portrait.json" to UI)
        connect(StubServer(workflows = files))
        show { ServerImportScreen(viewModel, {}, { opened += it }) }
        awaitText("Sketch 1")
        // The search box is the only text field on this screen.
        rule.onNode(hasSetTextAction()).performTextInput("portr")
        // The count label "1 of 9": one match out of all nine server workflows.
        awaitText(text(R.string.label_server_import_count_of, 1, 9))
        // The search hides non-matching rows rather than dimming them.
        assertTrue(rule.onAllNodes(hasText("Sketch 1")).fetchSemanticsNodes().isEmpty())
        // The server gives seconds: the date is today's, not one of 1970.
        assertTrue(rule.onAllNodes(hasText("1970", substring = true)).fetchSemanticsNodes().isEmpty())
        // Tapping a row loads that workflow from the server and opens the same import dialog used
        // for files.
        rule.onNodeWithText("Portrait").performClick()
        awaitText(text(R.string.title_import_workflow))
        // The dialog shows the source file name with its extension, while the proposed name has
        // none.
        rule.onNodeWithText("Portrait.json").assertExists()
        fillImportDialog("Portrait", proposed = "Portrait")
        mapPrompt()
        assertImportedAndGenerates("Portrait")
        // After the import, the row carries the "imported" marker, found by its content
        // description.
        rule.waitUntil(5_000) {
            rule.onAllNodes(hasContentDescription(text(R.string.label_server_workflow_imported))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /**
     * A server in multi-user mode is refused: the screen shows its explanation instead of a list.
     */
    @Test
    fun aMultiUserServerIsRefusedWithItsMessage() {
        connect(StubServer(multiUser = true, workflows = mapOf("a.json" to API)))
        show { ServerImportScreen(viewModel, {}, {}) }
        awaitText(text(R.string.title_server_import_multiuser))
        rule.onNodeWithText(text(R.string.desc_server_import_multiuser)).assertExists()
        // No row for "a.json" was ever listed.
        assertTrue(rule.onAllNodes(hasText("a")).fetchSemanticsNodes().isEmpty())
    }

    /** Opens [item] of the menu of the row [name] (through its action: the menu button may lie under the add button). */
    private fun rowMenu(name: String, item: Int) {
        // The details button is found by its content description inside the row holding name;
        // invoking its OnClick action directly does not depend on what is drawn above it.
        rule.onNode(hasContentDescription(text(R.string.content_description_workflow_details)) and hasAnyAncestor(hasText(name)))
            .performSemanticsAction(SemanticsActions.OnClick)
        // The item is then chosen by its text in the opened menu.
        rule.onNodeWithText(text(item)).performClick()
    }

    /** Exports the row [name] in [format] to a document the picker answers with; its text. */
    private fun export(name: String, format: Int): String {
        // Opens the export choice for the row; the format picked next starts document creation.
        rowMenu(name, R.string.title_workflow_export)
        rule.onNodeWithText(text(format)).performClick()
        // The format's resource id goes into the path, so each export gets its own URI.
        val uri = Uri.parse("content://documents/${format}.json")
        val written = ByteArrayOutputStream()
        // Writes to the URI through the content resolver land in this buffer, which holds the
        // exported text.
        shadowOf(context.contentResolver).registerOutputStream(uri, written)
        // The screen asked for a new document, and the answer hands it the registered URI.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(Intent().setData(uri)).action)
        // The export writes asynchronously, so the buffer is read only after the success toast.
        await { ShadowToast.getTextOfLatestToast() == text(R.string.msg_workflow_export_success) }
        // Without the reset, the next export's wait would pass at once on this toast.
        ShadowToast.reset()
        return written.toString()
    }

    @Test
    fun aWorkflowIsRenamedDuplicatedExportedInEachFormatAndDeleted() {
        connect(StubServer())
        // The workflow is added directly only once the server's node types are loaded.
        await { ConnectionManager.nodeTypeRegistry.isPopulated }
        // Stored with the prompt mapped to node "2" input "text" and no custom fields, as an
        // import would leave it.
        val added = WorkflowManager.addUserWorkflowWithMapping(
            "Mine", "", API, WorkflowType.TTI, mapOf("positive_text" to ("2" to "text")), emptyList(),
        ).getOrThrow()
        showLibrary()

        // Rename through the name-and-description dialog; storage must change along with the row.
        rowMenu("Mine", R.string.button_name_and_description)
        rule.onNode(hasSetTextAction() and hasText("Mine")).performTextReplacement("Renamed")
        rule.onNodeWithText(text(R.string.button_save)).performClick()
        awaitText("Renamed")
        assertEquals("Renamed", WorkflowManager.getWorkflowById(added.id)!!.name)

        rowMenu("Renamed", R.string.workflow_menu_duplicate)
        // The confirm button has the same text as the menu item, so it is picked inside the
        // dialog.
        rule.onNode(hasText(text(R.string.workflow_menu_duplicate)) and hasAnyAncestor(isDialog())).performClick()
        awaitText(text(R.string.label_copy_name, "Renamed"))
        // The copy is named with label_copy_name and keeps the same graph.
        val copy = WorkflowManager.getAllWorkflows().single { it.name == text(R.string.label_copy_name, "Renamed") }
        assertEquals(added.jsonContent, copy.jsonContent)

        // The API export keeps the stored prompt "a cat" and the node classes unchanged.
        val api = JSONObject(export("Renamed", R.string.button_export_api))
        assertEquals("a cat", api.getJSONObject("2").getJSONObject("inputs").getString("text"))
        assertEquals("SaveImage", api.getJSONObject("6").getString("class_type"))
        // The app export carries the workflow's current name and turns the mapped input into the
        // placeholder "{{positive_text}}".
        val app = JSONObject(export("Renamed", R.string.button_export_app))
        assertEquals("Renamed", app.getString("name"))
        assertEquals("{{positive_text}}", app.getJSONObject("nodes").getJSONObject("2").getJSONObject("inputs").getString("text"))
        // The UI export rebuilds editor nodes, one per API node type, connected by at least six
        // links.
        val ui = JSONObject(export("Renamed", R.string.button_export_ui))
        val nodes = ui.getJSONArray("nodes")
        assertEquals(setOf("CheckpointLoaderSimple", "CLIPTextEncode", "EmptyLatentImage", "KSampler", "VAEDecode", "SaveImage"),
            (0 until nodes.length()).map { nodes.getJSONObject(it).getString("type") }.toSet())
        assertTrue(ui.getJSONArray("links").length() >= 6)

        // Deleting asks first, in a dialog titled with the workflow's name.
        rowMenu("Renamed", R.string.button_delete_workflow)
        rule.onNodeWithText(text(R.string.title_delete_named, "Renamed")).assertExists()
        rule.onNodeWithText(text(R.string.button_delete)).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Renamed")).fetchSemanticsNodes().isEmpty() }
        assertFalse(WorkflowManager.getAllWorkflows().any { it.id == added.id })
        // Deleting the original leaves its copy in place.
        assertNotNull(WorkflowManager.getWorkflowById(copy.id))
    }

    @Test
    fun deletingABuiltInWorkflowIsRefused() {
        connect(StubServer())
        // Any built-in text-to-image workflow works, since built-ins survive setUp's clearing.
        val builtIn = WorkflowManager.getAllWorkflows().first { it.isBuiltIn && it.type == WorkflowType.TTI }
        showLibrary()
        rowMenu(builtIn.name, R.string.button_delete_workflow)
        // Deleting a built-in shows the delete error as a snackbar instead of a confirmation.
        awaitText(text(R.string.error_workflow_delete))
        assertNotNull(WorkflowManager.getWorkflowById(builtIn.id))
        rule.onNodeWithText(builtIn.name).assertExists()
    }

    /** Adds "Mine" (described "my workflow"), a text-to-image user workflow of [API] with its prompt mapped. */
    private fun addMine() = WorkflowManager.addUserWorkflowWithMapping(
        "Mine", "my workflow", API, WorkflowType.TTI, mapOf("positive_text" to ("2" to "text")), emptyList(),
    ).getOrThrow()

    /**
     * The detail page's switch takes the workflow out of the enabled list, duplicate opens the
     * copy, and delete calls the back callback.
     */
    @Test
    fun theDetailPageHidesTheWorkflowFromTheScreensOpensItsCopyAndGoesBackOnDelete() {
        connect(StubServer())
        val added = addMine()
        var back = false
        show { WorkflowDetailPage(viewModel, added.id, { back = true }, { opened += it }) }
        rule.onNodeWithText("my workflow").assertExists()
        rule.onNodeWithText(text(R.string.label_show_in_screens)).performClick()
        // A disabled workflow is left out of getEnabledWorkflowsByType.
        await { WorkflowManager.getEnabledWorkflowsByType(WorkflowType.TTI).none { it.id == added.id } }

        // The action lies below the visible part of the page, so it is scrolled to before
        // clicking.
        rule.onNodeWithText(text(R.string.workflow_menu_duplicate)).performScrollTo().performClick()
        rule.onNode(hasText(text(R.string.workflow_menu_duplicate)) and hasAnyAncestor(isDialog())).performClick()
        await { opened.isNotEmpty() }
        // The single id opened is the copy's, named from label_copy_name and "Mine".
        assertEquals(text(R.string.label_copy_name, "Mine"), WorkflowManager.getWorkflowById(opened.single())!!.name)

        rule.onNodeWithText(text(R.string.button_delete_workflow)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.button_delete)).performClick()
        await { back }
        assertFalse(WorkflowManager.getAllWorkflows().any { it.id == added.id })
    }

    /**
     * Editing the structure from the detail page saves into the same workflow instead of adding a
     * new one.
     */
    @Test
    fun aUserWorkflowEditedFromItsDetailPageKeepsItsIdAndThePageShowsIt() {
        connect(StubServer())
        val added = addMine()
        show { WorkflowDetailPage(viewModel, added.id, {}, { opened += it }) }
        rule.onNodeWithText(text(R.string.button_edit_structure)).performScrollTo().performClick()
        val shadow = shadowOf(rule.activity)
        // The page starts the editor activity for a result; the shadow records the intent.
        await { shadow.peekNextStartedActivity() != null }
        val started = shadow.nextStartedActivity
        // The recorded intent is launched for real, so the editor runs with what the page put in
        // it.
        val editor = ActivityScenario.launchActivityForResult<WorkflowEditorActivity>(started)
        // Adds a PreviewImage node, saves, and confirms the mapping, which finishes the editor
        // with its result.
        editor.onActivity { activity ->
            val editing = ViewModelProvider(activity)[WorkflowEditorViewModel::class.java]
            editing.addNode(ConnectionManager.nodeTypeRegistry.getNodeDefinition("PreviewImage")!!)
            editing.save(activity)
            editing.confirmMapping()
        }
        // The editor's own result is sent back to the page as if the system delivered it.
        shadow.receiveResult(started, editor.result.resultCode, editor.result.resultData)
        rule.waitForIdle()

        // The result names the workflow that was edited, not a new one.
        assertEquals(added.id, editor.result.resultData.getStringExtra(WorkflowEditorActivity.RESULT_WORKFLOW_ID))
        assertTrue("PreviewImage" in WorkflowManager.getWorkflowById(added.id)!!.jsonContent)
        // The page still shows the workflow's description after the edit.
        rule.onNodeWithText("my workflow").assertExists()
    }

    /**
     * API is a six-node text-to-image graph whose node "2" holds the prompt every mapping targets;
     * it also feeds the sampler's negative input. UI is the same graph in the editor's format,
     * with node 7, a Reroute, between node 2 and the sampler's positive input. Each link reads
     * [id, source node, source slot, target node, target slot, type]: link 3 runs from node 2 to
     * node 7, and link 4 from node 7 to node 4's slot 1. Converting it gives the single reroute
     * note the UI import test waits for.
     */
    private companion object {
        /** A text-to-image graph the stand-in runs (API format). */
        const val API = """{
            "1": {"class_type": "CheckpointLoaderSimple", "inputs": {"ckpt_name": "sd15.safetensors"}},
            "2": {"class_type": "CLIPTextEncode", "inputs": {"text": "a cat", "clip": ["1", 1]}},
            "3": {"class_type": "EmptyLatentImage", "inputs": {"width": 512, "height": 512, "batch_size": 1}},
            "4": {"class_type": "KSampler", "inputs": {"model": ["1", 0], "seed": 7, "steps": 2, "cfg": 6.5,
              "sampler_name": "euler", "scheduler": "normal", "positive": ["2", 0], "negative": ["2", 0],
              "latent_image": ["3", 0], "denoise": 1.0}},
            "5": {"class_type": "VAEDecode", "inputs": {"samples": ["4", 0], "vae": ["1", 2]}},
            "6": {"class_type": "SaveImage", "inputs": {"images": ["5", 0], "filename_prefix": "mine"}}}"""

        /** The same graph as ComfyUI's editor saves it, with a reroute between the prompt and the sampler. */
        const val UI = """{"last_node_id": 7, "last_link_id": 10, "version": 0.4,
          "nodes": [
            {"id": 1, "type": "CheckpointLoaderSimple", "pos": [0, 0], "size": [300, 100],
             "outputs": [{"name": "MODEL", "type": "MODEL", "links": [1]}, {"name": "CLIP", "type": "CLIP", "links": [2]},
                         {"name": "VAE", "type": "VAE", "links": [8]}], "widgets_values": ["sd15.safetensors"]},
            {"id": 2, "type": "CLIPTextEncode", "pos": [400, 0], "size": [300, 150],
             "inputs": [{"name": "clip", "type": "CLIP", "link": 2}],
             "outputs": [{"name": "CONDITIONING", "type": "CONDITIONING", "links": [3, 5]}], "widgets_values": ["a cat"]},
            {"id": 7, "type": "Reroute", "pos": [700, 0], "size": [75, 26],
             "inputs": [{"name": "", "type": "*", "link": 3}], "outputs": [{"name": "", "type": "*", "links": [4]}]},
            {"id": 3, "type": "EmptyLatentImage", "pos": [400, 300], "size": [300, 100],
             "outputs": [{"name": "LATENT", "type": "LATENT", "links": [6]}], "widgets_values": [512, 512, 1]},
            {"id": 4, "type": "KSampler", "pos": [800, 0], "size": [300, 260],
             "inputs": [{"name": "model", "type": "MODEL", "link": 1}, {"name": "positive", "type": "CONDITIONING", "link": 4},
                        {"name": "negative", "type": "CONDITIONING", "link": 5}, {"name": "latent_image", "type": "LATENT", "link": 6}],
             "outputs": [{"name": "LATENT", "type": "LATENT", "links": [7]}],
             "widgets_values": [7, "fixed", 2, 6.5, "euler", "normal", 1.0]},
            {"id": 5, "type": "VAEDecode", "pos": [1200, 0], "size": [200, 50],
             "inputs": [{"name": "samples", "type": "LATENT", "link": 7}, {"name": "vae", "type": "VAE", "link": 8}],
             "outputs": [{"name": "IMAGE", "type": "IMAGE", "links": [9]}]},
            {"id": 6, "type": "SaveImage", "pos": [1500, 0], "size": [300, 300],
             "inputs": [{"name": "images", "type": "IMAGE", "link": 9}], "widgets_values": ["mine"]}
          ],
          "links": [[1, 1, 0, 4, 0, "MODEL"], [2, 1, 1, 2, 0, "CLIP"], [3, 2, 0, 7, 0, "CONDITIONING"],
                    [4, 7, 0, 4, 1, "CONDITIONING"], [5, 2, 0, 4, 2, "CONDITIONING"], [6, 3, 0, 4, 3, "LATENT"],
                    [7, 4, 0, 5, 0, "LATENT"], [8, 1, 2, 5, 1, "VAE"], [9, 5, 0, 6, 0, "IMAGE"]],
          "groups": []}"""
    }
}
