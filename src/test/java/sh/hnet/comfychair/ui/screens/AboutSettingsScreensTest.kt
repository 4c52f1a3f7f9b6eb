/*
 * Shows the licence page and waits until its bundled licence text has been composed, then checks a
 * late section heading. It then flips one snapshot state, so the same content swaps to the
 * what's-new page, and checks that page's version and entry text.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sh.hnet.comfychair.testing.waitWithLooper

/** The licence and what's-new pages read their bundled texts. */
@RunWith(RobolectricTestRunner::class)
class AboutSettingsScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theLicenceAndWhatsNewPagesShowTheirBundledTexts() {
        var licence by mutableStateOf(true)
        rule.setContent {
            if (licence) LicenseSettingsScreen(onNavigateBack = {}) else WhatsNewSettingsScreen(onNavigateBack = {})
        }
        // Polls for up to 10 000 ms with the main looper running. onAllNodes returns an empty list
        // rather than failing while the heading is absent.
        rule.waitWithLooper(10_000) {
            rule.onAllNodesWithText("GNU GENERAL PUBLIC LICENSE").fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("17. Interpretation of Sections 15 and 16.").assertExists()

        licence = false
        rule.onNodeWithText("0.9.6", substring = true).assertExists()
        rule.onNodeWithText("Edit workflows in the graph editor").assertExists()
    }
}
