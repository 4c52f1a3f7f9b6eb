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
    internal val `lambda$_1748610406`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.title_queue),
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.headlineSmall
        )
    }

    internal val `lambda$1002432693`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.msg_queue_empty),
            modifier = Modifier.padding(vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    internal val `lambda$_1769948948`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.label_queue_running_yours))
    }

    internal val `lambda$_1593620691`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.label_queue_running_other))
    }

    /**
     * Same content as the lambda below, but a separate instance; changing one does not change the
     * other.
     */
    internal val `lambda$364488570`: @Composable () -> Unit = {
        OtherClientIcon()
    }

    /**
     * No progress value is passed, so the bar is indeterminate.
     */
    internal val `lambda$1828839480`: @Composable () -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
        )
    }

    internal val `lambda$_1240964177`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(R.string.label_queue_others))
    }

    internal val `lambda$717145084`: @Composable () -> Unit = {
        OtherClientIcon()
    }

    /**
     * Draws nothing, so a slot given this lambda stays empty.
     */
    internal val `lambda$144578146`: @Composable () -> Unit = {
    }
}
