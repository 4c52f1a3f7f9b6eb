package sh.hnet.comfychair.ui.components.workflow

/**
 * Actions for the current editing selection.
 *
 * @param selectedNodes Number of selected graph nodes.
 * @param selectedItems Number of selected items (nodes, groups, notes).
 * @param canUngroup Whether the selection can be ungrouped.
 * @param placement Placement-mode state for the toggle's highlight + on/off
 *   label.
 * @param onAddNode Show the search-and-add modal.
 * @param onAddNote Add a note.
 * @param onCleanUp Tidy the graph.
 * @param onTogglePlacement Toggle placement mode.
 * @param onDuplicate Clone the selection.
 * @param onBypass Toggle bypass mode on the selection.
 * @param onGroup Group the selection.
 * @param onUngroup Dissolve the selected group.
 * @param onDelete Delete the selection.
 * @param onRenameNode Rename the single selected node; null when not available.
 * @param onEditNote Edit the single selected note; null when not available.
 * @param onRenameGroup Rename the single selected group; null when not available.
 * @param onMakeSubgraph Convert the selection into a subgraph node; null when not available.
 * @param onUnpackSubgraph Unpack the selected subgraph node; null when not available.
 * @param onRenameThisSubgraph Rename the open subgraph; null when not available.
 * @param onSave Save the open graph.
 */
class EditorEditActions(
    val selectedNodes: Int,
    val selectedItems: Int,
    val canUngroup: Boolean,
    val placement: Boolean,
    val onAddNode: () -> Unit,
    val onAddNote: () -> Unit,
    val onCleanUp: () -> Unit,
    val onTogglePlacement: () -> Unit,
    val onDuplicate: () -> Unit,
    val onBypass: () -> Unit,
    val onGroup: () -> Unit,
    val onUngroup: () -> Unit,
    val onDelete: () -> Unit,
    val onRenameNode: (() -> Unit)? = null,
    val onEditNote: (() -> Unit)? = null,
    val onRenameGroup: (() -> Unit)? = null,
    val onMakeSubgraph: (() -> Unit)? = null,
    val onUnpackSubgraph: (() -> Unit)? = null,
    val onRenameThisSubgraph: (() -> Unit)? = null,
    val onSave: () -> Unit,
)
