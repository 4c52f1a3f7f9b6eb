/*
 * Collects settings row composables, each taking its list item shapes, in the order row is called.
 */
package sh.hnet.comfychair.ui.components.settings

import androidx.compose.material3.ListItemShapes
import androidx.compose.runtime.Composable

class SettingsGroupScope {
    internal val rows = mutableListOf<@Composable (ListItemShapes) -> Unit>()

    fun row(content: @Composable (shapes: ListItemShapes) -> Unit) {
        rows.add(content)
    }
}
