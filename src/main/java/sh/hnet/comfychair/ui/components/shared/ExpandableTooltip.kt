/*
 * Shows a small primary-coloured hint text that slides open vertically when expanded and a tooltip
 * is given, and shrinks away otherwise.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ExpandableTooltip(
    tooltip: String?,
    expanded: Boolean,
    modifier: Modifier = Modifier
) {
    // Both conditions must hold, so a null tooltip stays hidden even when expanded.
    AnimatedVisibility(
        visible = expanded && tooltip != null,
        enter = expandVertically(),
        exit = shrinkVertically()
    ) {
        // If tooltip turns null while shown, the exit animation shrinks away an empty text.
        Text(
            text = tooltip ?: "",
            modifier = modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
