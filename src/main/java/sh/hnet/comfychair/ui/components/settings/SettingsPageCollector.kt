/*
 * Turns each emitted Unit into scrolling the settings page to the top while expanding its top bar.
 */
package sh.hnet.comfychair.ui.components.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.TopAppBarScrollBehavior
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsPageCollector(
    private val scrollState: ScrollState,
    private val scrollBehavior: TopAppBarScrollBehavior,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // coroutineScope makes emit suspend until both launched animations finish.
        coroutineScope {
            runSettingsPageActions(scrollState, scrollBehavior)
        }
    }
}
