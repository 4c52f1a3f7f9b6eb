/*
 * Holds fixed composable lambdas for grid items: a centered loading indicator and an offline note,
 * each built once on a singleton object.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.LoadingIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsSourceSheet {

    // --- Composable lambdas ---

    val loadingItem: @Composable LazyGridItemScope.() -> Unit = { Box(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) { LoadingIndicator() } }

    val offlineNoteItem: @Composable LazyGridItemScope.() -> Unit = { OfflineNote() }
}
