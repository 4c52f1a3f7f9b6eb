package sh.hnet.comfychair.ui.components

import sh.hnet.comfychair.util.LogEntry

/**
 * Content type for the log list; all entries share the default (null) type.
 */
internal class LogViewerDialogItemContentType(
    private val items: List<LogEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Always null, so every row shares one content type.
        return null
    }
}
