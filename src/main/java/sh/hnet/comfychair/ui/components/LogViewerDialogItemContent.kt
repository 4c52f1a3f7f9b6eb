package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import sh.hnet.comfychair.util.LogEntry

/**
 * Item content for the log list: renders the entry at the given index.
 */
internal class LogViewerDialogItemContent(
    private val items: List<LogEntry>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Looks the entry up by position, so rows follow the order of items.
        val entry = items[index]
        LogEntryItem(entry)
    }
}
