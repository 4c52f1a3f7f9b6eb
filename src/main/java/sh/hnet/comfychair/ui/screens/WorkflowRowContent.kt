/*
 * Adapts a ServerWorkflowRow to the (scope, index) content shape of a lazy list. It draws each row
 * from items, which is cast to ServerWorkflow.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sh.hnet.comfychair.connection.ServerWorkflow

/**
 * Renders one [ServerWorkflowRow] for the workflow at [i] of [items], out of the [shown] list.
 */
class WorkflowRowContent(
    private val items: List<Any?>,
    private val shown: List<ServerWorkflow>,
    private val downloadingPath: String?,
    private val ownNames: Set<String>,
    private val query: String,
    private val onOpen: (ServerWorkflow) -> Unit,
    private val filtering: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws if items holds anything but ServerWorkflow entries.
        val workflow = items[i] as ServerWorkflow
        // The imported flag compares the trimmed, lowercased name, so ownNames must hold names
        // normalized the same way; the highlight is empty unless filtering is on.
        ServerWorkflowRow(
            workflow = workflow,
            index = i,
            count = shown.size,
            downloading = workflow.path == downloadingPath,
            imported = workflow.name.trim().lowercase() in ownNames,
            highlight = if (filtering) query.trim() else "",
            onOpen = { onOpen(workflow) },
        )
    }
}
