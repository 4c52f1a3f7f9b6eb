/*
 * Renders one row of a lazy list of missing node names, showing the name at the given index as a
 * dash-prefixed line in the theme's error color and bodyMedium style.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class MissingNodesDialogItemContent(
    private val items: List<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws.
        val node = items[index]

        Text(
            text = "- $node",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
