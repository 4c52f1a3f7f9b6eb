/*
 * Holds fixed composable lambdas for result actions: the icon of a toggle floating action button,
 * plus a text lambda and an icon lambda for each of the details, share and save entries. Each
 * lambda is built once as a property of a singleton object, so every caller gets the same instance
 * on every recomposition.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.ToggleFloatingActionButtonDefaults
import androidx.compose.material3.ToggleFloatingActionButtonScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.stringResource
import sh.hnet.comfychair.R

object ComposableSingletonsResultActions {

    // --- Composable lambdas ---

    val toggleFabIcon: @Composable ToggleFloatingActionButtonScope.() -> Unit = {
        val icon by
            remember {
                // Wrapping in derivedStateOf means the icon state changes only when progress
                // crosses the threshold, not on every animation frame.
                derivedStateOf {
                    // Example: progress 0.6 shows Close, while exactly 0.5 still shows MoreHoriz.
                    if (checkedProgress > 0.5f) Icons.Rounded.Close else Icons.Rounded.MoreHoriz
                }
            }
        Icon(
            painter = rememberVectorPainter(icon),
            contentDescription = null,
            modifier =
                with(ToggleFloatingActionButtonDefaults) {
                    // Progress is passed as a lambda rather than a value, so the modifier reads
                    // the current value whenever it runs.
                    Modifier.animateIcon(checkedProgress = { checkedProgress })
                },
        )
    }

    val detailsMenuItem: @Composable () -> Unit = { MenuItemText(stringResource(R.string.button_details)) }

    /**
     * A null contentDescription gives accessibility services no label from the icon itself.
     */
    val infoIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Info, contentDescription = null) }

    val shareMenuItem: @Composable () -> Unit = { MenuItemText(stringResource(R.string.button_share_result)) }

    val shareIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Share, contentDescription = null) }

    val saveMenuItem: @Composable () -> Unit = { MenuItemText(stringResource(R.string.button_save_result)) }

    val downloadIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Download, contentDescription = null) }
}
