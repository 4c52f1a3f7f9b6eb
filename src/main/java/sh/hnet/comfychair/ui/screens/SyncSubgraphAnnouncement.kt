/*
 * Builds a text message about moving between subgraph levels and stores it in announcement, then
 * records the level key. Entering a deeper subgraph names it with its node count and, where it
 * applies, its usage count. Returning names the new innermost level or the workflow.
 */
package sh.hnet.comfychair.ui.screens

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sh.hnet.comfychair.R
import sh.hnet.comfychair.workflow.WorkflowEditorUiState

// Announces entering a deeper subgraph level, or returning to the parent level, once per level key.
internal fun syncSubgraphAnnouncement(
    levelKey: String,
    resources: Resources,
    announcedPath: MutableState<String>,
    uiState: State<WorkflowEditorUiState>,
    announcement: MutableState<String>,
) {
    // An unchanged level key means this level was already announced.
    if (levelKey == announcedPath.value) return
    val path = uiState.value.subgraphPath
    // Depth is judged only by key length: a key longer than the last announced one counts as going
    // deeper.
    val isDeeper = levelKey.length > announcedPath.value.length
    // This is null when going back or when the path is empty, and either case selects the back
    // message.
    val deepest = path.lastOrNull()?.takeIf { isDeeper }
    val message = if (deepest != null) {
        val inside = resources.getQuantityString(
            R.plurals.sg_inside_announce,
            deepest.nodeCount,
            deepest.name,
            deepest.nodeCount
        )
        // The usage suffix appears only for subgraphs used more than once; for example, usedCount
        // 3 gives ", " followed by the plural text for 3.
        val used = if (deepest.usedCount > 1) {
            ", " + resources.getQuantityString(
                R.plurals.sg_used_announce,
                deepest.usedCount,
                deepest.usedCount
            )
        } else ""
        inside + used
    } else {
        // This falls back to the workflow name when the path is empty, meaning the top level.
        resources.getString(
            R.string.sg_back_announce,
            path.lastOrNull()?.name ?: uiState.value.workflowName
        )
    }

    announcement.value = message
    // The key is stored last, after the message, so the next call with the same key returns early.
    announcedPath.value = levelKey
}
