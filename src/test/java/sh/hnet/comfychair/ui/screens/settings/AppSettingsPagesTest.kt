/*
 * Checks that what the settings pages change is written to storage: a fresh SettingsViewModel
 * reloaded from storage reads each value back. One composition shows five pages in turn, switched
 * by a state int, and every page shares one view model, so a switch flipped on one page is read
 * back from the whole set at the end. A second test picks a language, then recreates the activity
 * under that locale's qualifiers and checks the page is shown in German.
 */
package sh.hnet.comfychair.ui.screens.settings

import android.app.LocaleManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sh.hnet.comfychair.R
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.viewmodel.SettingsViewModel
import sh.hnet.comfychair.testing.waitWithLooper

/** What the settings pages switch is kept: a new view model reads it back. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsPagesTest {
    /**
     * Hosts the pages of the first test; the language test launches its own activity through
     * ActivityScenario.
     */
    @get:Rule
    val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * DebugLogger is global, and the first test turns it on.
     */
    @After
    fun stop() = DebugLogger.setEnabled(false)

    /**
     * Text plus isToggleable finds the switch row itself, not other text with the same label.
     */
    private fun toggle(id: Int) =
        rule.onNode(hasText(context.getString(id)) and isToggleable()).performClick()

    @Test
    fun eachSwitchPersistsAcrossANewViewModel() {
        val viewModel = SettingsViewModel().apply { reloadAppSettings(context) }
        // Setting page recomposes into the next page, keeping the same view model.
        var page by mutableIntStateOf(0)
        rule.setContent {
            when (page) {
                0 -> GenerationSettingsPage(viewModel, onNavigateBack = {})
                1 -> MediaPrivacySettingsPage(viewModel, onNavigateBack = {})
                2 -> ConnectionSettingsPage(viewModel, onNavigateBack = {})
                3 -> WorkflowEditorSettingsPage(viewModel, onNavigateBack = {})
                else -> DebugLogSettingsPage(viewModel, onNavigateBack = {})
            }
        }
        // The checks below expect one flip from each default: live preview and spell check end
        // off, offline mode ends on.
        toggle(R.string.label_live_preview)
        toggle(R.string.label_prompt_spell_check)
        page = 1
        rule.onNodeWithText(context.getString(R.string.label_media_storage_device)).performClick()
        // The storage mode is chosen by a row, not a switch, and is applied asynchronously, so the
        // test waits, running the looper, until the view model reports DEVICE.
        rule.waitWithLooper(10_000) { viewModel.mediaStorageMode.value == MediaStorageMode.DEVICE }
        page = 2
        toggle(R.string.label_auto_connect)
        toggle(R.string.label_offline_mode)
        page = 3
        // The edge router is picked by its option text; "bezier" is the id read back below.
        rule.onNodeWithText(context.getString(R.string.option_edge_router_bezier)).performClick()
        page = 4
        toggle(R.string.label_debug_logging_enable)
        // Lets the last change settle before a new view model reads storage.
        rule.waitForIdle()

        val reopened = SettingsViewModel().apply { reloadAppSettings(context) }
        assertFalse(reopened.isLivePreviewEnabled.value)
        assertFalse(reopened.isPromptSpellCheckEnabled.value)
        assertEquals(MediaStorageMode.DEVICE, reopened.mediaStorageMode.value)
        assertFalse(reopened.isAutoConnectEnabled.value)
        assertTrue(reopened.isOfflineMode.value)
        assertEquals("bezier", reopened.edgeRouterId.value)
        assertTrue(reopened.isDebugLoggingEnabled.value)
    }

    @Test
    fun aLanguageChosenShowsThePageInItOnceTheSystemRecreatesTheActivity() {
        val scenario = ActivityScenario.launch(ComponentActivity::class.java)
        // Content is set again after the activity is recreated.
        val show = { scenario.onActivity { it.setContent { LanguageSettingsPage(onNavigateBack = {}) } } }
        show()
        rule.onNodeWithText(context.getString(R.string.language_name_de)).performClick()
        // The choice is stored as the app's locales through LocaleManager.
        val locales = context.getSystemService(LocaleManager::class.java)!!.applicationLocales
        assertEquals("de", locales.toLanguageTags())
        // The system recreates the activity in the app's locales.
        RuntimeEnvironment.setQualifiers("+" + locales.toLanguageTags())
        scenario.recreate()
        show()
        // "Sprache" is the German page title, showing that the page now takes its strings from the
        // chosen locale.
        rule.onNodeWithText("Sprache").assertExists()
        scenario.close()
    }
}
