/*
 * Keeps the queue sheet's fixed pieces of UI, such as its title, empty message, section headers,
 * icon, progress bar and blank slot, as composable lambdas stored once in an object, so every use
 * shares the same instance. Lambdas with a LazyItemScope receiver are lazy-list items, while the
 * others fill plain composable slots.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R

// Shared composable lambdas used by the queue sheet
internal object `ComposableSingletons$QueueSheetKt` {
    /**
     * Title item; its 8 dp bottom padding spaces it from the item below.
     */
    internal val queueTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.title_queue),
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.headlineSmall
        )
    }

    /**
     * Uses the onSurfaceVariant color and 16 dp vertical padding, so it reads more muted than the
     * title.
     */
    internal val queueEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.msg_queue_empty),
            modifier = Modifier.padding(vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Each header variant differs only in the string resource passed to SectionHeader.
     */
    internal val runningYoursHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.label_queue_running_yours))
    }

    internal val runningOtherHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.label_queue_running_other))
    }

    /**
     * Has no receiver, so it fits a slot typed as a no-argument composable.
     */
    internal val otherClientIcon: @Composable () -> Unit = {
        OtherClientIcon()
    }

    /**
     * Given no progress value, this bar animates without end, spanning the full width below a 4 dp
     * gap.
     */
    internal val indeterminateProgress: @Composable () -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
        )
    }

    internal val othersHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.label_queue_others))
    }

    internal val otherClientIcon2: @Composable () -> Unit = {
        OtherClientIcon()
    }

    /**
     * Draws nothing, for slots that require a composable but should stay blank.
     */
    internal val emptySlot: @Composable () -> Unit = {
    }
}
