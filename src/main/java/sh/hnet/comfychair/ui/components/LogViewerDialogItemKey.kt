package sh.hnet.comfychair.ui.components

import sh.hnet.comfychair.util.LogEntry

/**
 * Item key for the log list: applies [key] to the index and its entry.
 */
internal class LogViewerDialogItemKey(
    private val key: (Int, LogEntry) -> Any,
    private val items: List<LogEntry>
) : (Int) -> Any {
    /**
     * The key gets both the position and the entry at that position.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
