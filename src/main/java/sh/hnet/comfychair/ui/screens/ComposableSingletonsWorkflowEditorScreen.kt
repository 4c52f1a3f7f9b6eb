/*
 * Defines one shared composable that draws the auto-mirrored label icon, which flips in
 * right-to-left layouts, with no accessibility description.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Label
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val workflowLabelIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.Label,
        contentDescription = null,
    )
}
