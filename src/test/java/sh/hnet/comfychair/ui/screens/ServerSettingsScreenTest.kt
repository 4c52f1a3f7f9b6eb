/*
 * Checks the server settings page against a stub server, and checks the stub's own state rather
 * than only the UI. Each test first runs a prompt so that the server holds models, memory and
 * history. It then opens the page through `openServerPage`, presses an action, waits for that
 * action's toast, and reads `/system_stats` or `/history` from the stub to confirm the effect.
 * Toasts and network replies arrive through the main looper, so every wait goes through `waitFor`,
 * which keeps that looper running.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.waitWithLooper
import sh.hnet.comfychair.ui.screens.settings.SettingsEventsHost
import sh.hnet.comfychair.viewmodel.SettingsViewModel

/** The server page against the ComfyUI stand-in: its stats, freeing its memory, clearing its history. */
@RunWith(RobolectricTestRunner::class)
class ServerSettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so every test gets its own started server, which
     * `stop` closes afterwards.
     */
    private val stub = StubServer().start()

    @After
    fun stop() {
        // `ConnectionManager` is a shared object, so it is disconnected after each test and the
        // next test starts without a connection.
        ConnectionManager.disconnect()
        stub.close()
    }

    /**
     * Connects before the view model is created, and composes `SettingsEventsHost` with the same
     * view model instance as the screen.
     */
    private fun openServerPage() {
        StandInGraph.connect(context, stub)
        val viewModel = SettingsViewModel()
        rule.setContent {
            ServerSettingsScreen(viewModel, onNavigateBack = {}, onLogout = {})
            SettingsEventsHost(viewModel)
        }
    }

    /** Runs a prompt on the stand-in, which loads its checkpoint and keeps it in history. */
    private fun runPrompt() {
        // Fails the test if the stub does not report itself idle, so later stat reads never see a
        // run still in progress.
        stub.queue(StandInGraph.imagePrompt())
        assertTrue(stub.awaitIdle())
    }

    /**
     * Memory in use on the first device is total minus free; for example, a total of 8000 and a
     * free value of 6000 give 2000.
     */
    private fun vramUsed(): Long =
        JSONObject(stub.get("/system_stats")).getJSONArray("devices").getJSONObject(0)
            .let { it.getLong("vram_total") - it.getLong("vram_free") }

    private fun ramUsed(): Long =
        JSONObject(stub.get("/system_stats")).getJSONObject("system").let { it.getLong("ram_total") - it.getLong("ram_free") }

    /** Waits for [condition], running what the main thread was handed meanwhile (network replies). */
    private fun waitFor(condition: () -> Boolean) = rule.waitWithLooper(10_000, condition)

    /**
     * Compares the newest toast's text with the resolved string, so a toast shown earlier by a
     * previous action cannot satisfy the wait.
     */
    private fun awaitToast(id: Int) = waitFor { ShadowToast.getTextOfLatestToast() == context.getString(id) }

    @Test
    fun showsTheServersStatsAndFreesMemoryOrUnloadsModels() {
        // The prompt runs before the page opens, so the first stats the page loads already show a
        // loaded model.
        runPrompt()
        openServerPage()
        // Stats arrive over the network after composition, so the test waits for this text before
        // asserting the fixed fields that come with it.
        waitFor { rule.onAllNodesWithText("0.0.0-stand-in").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("none (stand-in)").assertExists()
        rule.onNodeWithText(context.getString(R.string.label_vram_of, "stand-in device")).assertExists()

        // Requires memory in use beforehand; otherwise the zero check after unloading would prove
        // nothing.
        assertNotEquals(0L, vramUsed())
        rule.onNodeWithText(context.getString(R.string.button_unload_models)).performScrollTo().performClick()
        awaitToast(R.string.msg_models_unloaded)
        assertTrue(vramUsed() == 0L)
        // Unloading models keeps what the runs hold in RAM; freeing memory ({"free_memory": true}) drops it too.
        assertNotEquals(0L, ramUsed())

        // Reloads the model so that freeing memory has VRAM and RAM to drop.
        runPrompt()
        rule.onNodeWithText(context.getString(R.string.button_free_memory)).performScrollTo().performClick()
        awaitToast(R.string.msg_memory_freed)
        assertTrue(vramUsed() == 0L)
        assertEquals(0L, ramUsed())
    }

    @Test
    fun clearHistoryEmptiesTheServersHistory() {
        runPrompt()
        assertNotEquals(0, JSONObject(stub.get("/history")).length())
        openServerPage()
        rule.onNodeWithText(context.getString(R.string.button_clear_history)).performScrollTo().performClick()
        // Clearing history takes two clicks: the page button, then the confirm button.
        rule.onNodeWithText(context.getString(R.string.button_clear)).performClick()
        awaitToast(R.string.msg_history_cleared_success)
        assertTrue(JSONObject(stub.get("/history")).length() == 0)
    }
}
