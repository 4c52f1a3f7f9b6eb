/*
 * Runs the backup, reset and debug-log pages with a real SettingsViewModel and checks what they
 * leave in storage. show hosts a page together with SettingsEventsHost under a FilePicker as the
 * activity-result registry, so every document request is answered with the same cache file; the
 * view model's events and AppErrors messages are collected into lists that tests wait on. Each
 * test sets up global storage (shared preferences, WorkflowManager, the connection) before showing
 * its page. The backup test runs a full round trip: write the file, clear four stores, restore
 * from that file.
 */
package sh.hnet.comfychair.ui.screens.settings

import android.content.Context
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.model.AuthType
import sh.hnet.comfychair.model.PromptPreset
import sh.hnet.comfychair.model.Server
import sh.hnet.comfychair.model.WorkflowValues
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.CredentialStorage
import sh.hnet.comfychair.storage.PromptPresetStorage
import sh.hnet.comfychair.storage.ServerStorage
import sh.hnet.comfychair.storage.WorkflowValuesStorage
import sh.hnet.comfychair.testing.AndroidKeyStoreStandIn
import sh.hnet.comfychair.testing.FilePicker
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.waitWithLooper
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.viewmodel.SettingsEvent
import sh.hnet.comfychair.viewmodel.SettingsViewModel

/** The backup, reset and debug-log pages with the real view model, as the host shows them. */
@RunWith(RobolectricTestRunner::class)
class DataSettingsPagesTest {
    @get:Rule
    val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The one file every picker request resolves to: backups and saved logs are written to it, and
     * restores read it.
     */
    private val file = File(context.cacheDir, "picked.json")
    /**
     * Provided as the activity-result registry in show, so document pickers return file without
     * any activity.
     */
    private val picker = FilePicker(context, file)
    /**
     * One view model for the whole test, shared by the page and SettingsEventsHost.
     */
    private val viewModel = SettingsViewModel()
    /**
     * Filled by a collector in show; tests wait for a given event in it, such as NavigateToLogin.
     */
    private val events = mutableListOf<SettingsEvent>()
    /**
     * Error messages from AppErrors, kept as text so tests can compare them with string resources.
     */
    private val errors = mutableListOf<String>()

    @Before
    fun start() {
        // WorkflowManager must be set up before the view model reloads, since the pages read and
        // reset its workflows.
        WorkflowManager.initialize(context)
        viewModel.reloadAppSettings(context)
    }

    @After
    fun stop() {
        // Some tests connect to a stub server; this drops that global connection.
        ConnectionManager.disconnect()
        DebugLogger.setEnabled(false)
    }

    /** [page] with the events host and the activity's side of the events, the picker answering [file]. */
    private fun show(page: @Composable () -> Unit) = rule.setContent {
        // The picker answers launches from both the page and SettingsEventsHost.
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
            page()
            SettingsEventsHost(viewModel)
        }
        // A LaunchedEffect keyed on Unit starts one collector for the life of the composition.
        LaunchedEffect(Unit) { viewModel.events.collect { events += it } }
        LaunchedEffect(Unit) { AppErrors.errors.collect { errors += it.message } }
    }

    private fun click(id: Int) = rule.onNodeWithText(context.getString(id)).performClick()
    /** Waits for [condition], running what the main thread was handed meanwhile (replies, file work). */
    private fun waitFor(condition: () -> Boolean) = rule.waitWithLooper(10_000, condition)

    /**
     * Compares the latest toast with the resource text; a toast from earlier in the test would
     * also satisfy it.
     */
    private fun awaitToast(id: Int) = waitFor { ShadowToast.getTextOfLatestToast() == context.getString(id) }

    @Test
    fun aBackupRestoredIntoACleanAppGivesBackServersWorkflowsAndPresets() {
        // Installed before credentials are saved.
        AndroidKeyStoreStandIn.install()
        val server = Server.create("Studio", "10.0.0.2", 8188, AuthType.BASIC)
        ServerStorage(context).addServer(server)
        ServerStorage(context).setSelectedServerId(server.id)
        // Basic-auth credentials for the server; the backup must not contain the password in plain
        // text.
        CredentialStorage(context).saveCredentials(server.id, AuthCredentials.Basic("ann", "hunter2"))
        val builtIn = WorkflowManager.getAllWorkflows().first()
        // A user workflow copied from a built-in, so restore has a non-built-in workflow to bring
        // back.
        val mine = WorkflowManager.duplicateWorkflow(builtIn.id, "Mine", "kept").getOrThrow()
        val preset = PromptPreset(PromptPresetStorage.newId(), "Lighthouse", "a lighthouse", listOf("sea"))
        PromptPresetStorage(context).save(preset)
        AppSettings.setEdgeRouterId(context, "bezier")
        show { BackupSettingsPage(viewModel, onNavigateBack = {}) }

        click(R.string.button_backup_create)
        awaitToast(R.string.msg_backup_created_success)
        // The backup file does not contain the saved password.
        assertFalse(file.readText().contains("hunter2"))

        // commit writes synchronously, so the stores are empty before the restore begins.
        listOf(ServerStorage.PREFS_NAME, WorkflowManager.PREFS_NAME, PromptPresetStorage.PREFS_NAME, AppSettings.PREFS_NAME)
            .forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        // Reloads WorkflowManager's in-memory list from the emptied storage, leaving only
        // built-ins.
        WorkflowManager.reloadWorkflows()
        assertTrue(ServerStorage(context).getServers().isEmpty())

        click(R.string.button_backup_restore)
        // The restore asks to confirm first; restoring then navigates to login.
        click(R.string.button_restore)
        waitFor { SettingsEvent.NavigateToLogin in events }
        // Servers, the selected server, the user workflow, presets and the edge router all come
        // back as they were.
        assertEquals(listOf(server), ServerStorage(context).getServers())
        assertEquals(server.id, ServerStorage(context).getSelectedServerId())
        assertEquals(mine.jsonContent, WorkflowManager.getAllWorkflows().single { it.name == "Mine" }.jsonContent)
        assertEquals(listOf(preset), PromptPresetStorage(context).getAll())
        assertEquals("bezier", viewModel.edgeRouterId.value)
    }

    @Test
    fun aFileThatIsNotABackupOrOfAnotherVersionIsRefusedWithItsMessage() {
        val kept = Server.create("Kept", "10.0.0.3", 8188)
        ServerStorage(context).addServer(kept)
        show { BackupSettingsPage(viewModel, onNavigateBack = {}) }

        // Workflow-like JSON without the backup format marker is refused as not a backup.
        file.writeText("""{"name": "a workflow", "nodes": {}}""")
        click(R.string.button_backup_restore)
        click(R.string.button_restore)
        waitFor { context.getString(R.string.error_backup_not_backup_title) in errors }

        // The format marker with version 2 is refused as an unsupported version.
        file.writeText("""{"format": "comfychair-backup", "version": 2, "servers": [{"id": "x", "name": "New"}]}""")
        click(R.string.button_backup_restore)
        click(R.string.button_restore)
        waitFor { context.getString(R.string.error_backup_unsupported_version) in errors }
        // The kept server is unchanged, so neither refused file was partly applied.
        assertEquals(listOf(kept), ServerStorage(context).getServers())
    }

    @Test
    fun resetPromptsClearsThisServersPromptsAndTheWholeLibrary() {
        // use closes the stub at the end even if an assertion fails.
        StubServer().start().use { stub ->
            StandInGraph.connect(context, stub)
            val screen = context.getSharedPreferences("TextToImageFragmentPrefs", Context.MODE_PRIVATE)
            // Keys are prefixed per server; after the reset only "s1_positivePrompt" is expected
            // to be gone, while the "s2" prompt and the "s1" selected workflow stay.
            screen.edit().putString("s1_positivePrompt", "a cat").putString("s2_positivePrompt", "a dog")
                .putString("s1_selectedWorkflowId", "wf").commit()
            // The reset should clear the negative prompt but keep steps, leaving
            // WorkflowValues(steps = 20).
            WorkflowValuesStorage(context).saveValues("s1", "wf", WorkflowValues(steps = 20, negativePrompt = "blurry"))
            PromptPresetStorage(context).save(PromptPreset(PromptPresetStorage.newId(), "Cat", "a cat"))
            show { ResetSettingsPage(viewModel, onNavigateBack = {}) }

            click(R.string.button_reset_prompts_and_library)
            // The dialog's Reset button shares its text with other nodes, so the one with a click
            // action is chosen.
            rule.onNode(hasText(context.getString(R.string.button_reset)) and hasClickAction()).performClick()
            awaitToast(R.string.msg_reset_prompts_and_library_success)
            assertEquals(mapOf("s2_positivePrompt" to "a dog", "s1_selectedWorkflowId" to "wf"), screen.all)
            assertEquals(WorkflowValues(steps = 20), WorkflowValuesStorage(context).loadValues("s1", "wf"))
            assertTrue(PromptPresetStorage(context).getAll().isEmpty())
        }
    }

    @Test
    fun restoreDefaultsClearsSettingsValuesWorkflowsAndPresetsAndAsksForARestartAfterOfflineMode() {
        // Offline mode on is what makes the reset ask for a restart.
        AppSettings.setOfflineMode(context, true)
        AppSettings.setEdgeRouterId(context, "bezier")
        AppSettings.setLivePreviewEnabled(context, false)
        viewModel.reloadAppSettings(context)
        WorkflowManager.duplicateWorkflow(WorkflowManager.getAllWorkflows().first().id, "Mine", "").getOrThrow()
        PromptPresetStorage(context).save(PromptPreset(PromptPresetStorage.newId(), "Cat", "a cat"))
        WorkflowValuesStorage(context).saveValues("s1", "wf", WorkflowValues(steps = 20))
        val screen = context.getSharedPreferences("ImageToVideoFragmentPrefs", Context.MODE_PRIVATE)
        screen.edit().putString("s1_positivePrompt", "waves").commit()
        show { ResetSettingsPage(viewModel, onNavigateBack = {}) }

        click(R.string.button_restore_defaults)
        click(R.string.button_restore)
        // RestartNeeded arrives once the defaults are restored.
        waitFor { SettingsEvent.RestartNeeded in events }
        assertFalse(AppSettings.hasAnyValue(context))
        // The view model reloads defaults: edge router "hermite" and live preview on.
        assertEquals("hermite", viewModel.edgeRouterId.value)
        assertTrue(viewModel.isLivePreviewEnabled.value)
        // Only built-in workflows are left, with no presets, no per-workflow values and no saved
        // screen fields.
        assertTrue(WorkflowManager.getAllWorkflows().all { it.isBuiltIn })
        assertTrue(PromptPresetStorage(context).getAll().isEmpty())
        assertNull(WorkflowValuesStorage(context).loadValues("s1", "wf"))
        assertTrue(screen.all.isEmpty())
    }

    @Test
    fun theDebugLogRecordsShowsAndExportsEntriesWithPromptIdsRedacted() {
        StubServer().start().use { stub ->
            StandInGraph.connect(context, stub)
            show { DebugLogSettingsPage(viewModel, onNavigateBack = {}) }
            // Turning the switch on writes the setting at once.
            rule.onNode(hasText(context.getString(R.string.label_debug_logging_enable)) and isToggleable()).performClick()
            assertTrue(AppSettings.isDebugLoggingEnabled(context))

            var promptId: String? = null
            // The submit callback's second argument is the prompt id the server returned.
            ConnectionManager.clientOrNull!!.submitPrompt(StandInGraph.imagePrompt()) { _, id, _, _, _ -> promptId = id }
            // Both the id and the "Prompt submitted" log entry arrive asynchronously.
            waitFor { promptId != null && DebugLogger.entries.any { it.message.startsWith("Prompt submitted") } }

            click(R.string.button_debug_logging_view)
            // The entry shows "prompt#" where the id would be, and the real id never appears on
            // screen.
            rule.onNodeWithText("Prompt submitted (promptId: prompt#", substring = true).assertExists()
            assertTrue(rule.onAllNodesWithText(promptId!!, substring = true).fetchSemanticsNodes().isEmpty())

            // Saving goes through the picker into file and ends with a toast.
            rule.onNodeWithContentDescription(context.getString(R.string.debug_log_save)).performClick()
            awaitToast(R.string.msg_debug_log_saved)
            val saved = file.readText()
            // Saved lines carry a level and tag prefix, "I/API:", and the id stays redacted.
            assertTrue(saved.contains("I/API: Prompt submitted (promptId: prompt#"))
            assertFalse(saved.contains(promptId!!))
        }
    }
}
