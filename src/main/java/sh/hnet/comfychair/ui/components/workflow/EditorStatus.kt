package sh.hnet.comfychair.ui.components.workflow

/**
 * What the editor status bar shows. [Graph], [NodeValues] and [Editing] are the resting states;
 * [NodeValues] carries a changed count, [Editing] flags unsaved edits. [Connecting] is shown while
 * wiring an edge, [Mapping] while editing field mappings.
 */
sealed interface EditorStatus {
    /**
     * @property changed Number of changed values.
     */
    data class NodeValues(val changed: Int) : EditorStatus

    /**
     * A slot drag in progress.
     *
     * @property slotType Type of the slot the drag started from.
     * @property fromOutput Whether the drag started from an output slot.
     * @property inputName Name of the input slot, when dragging off one.
     * @property noTargets Nothing to connect to.
     * @property zoomInToConnect Zoom in to connect.
     * @property toAddSocket The drag targets an add-socket action.
     * @property toValues The drag targets a value-mode card.
     */
    data class Connecting(
        val slotType: String,
        val fromOutput: Boolean,
        val inputName: String? = null,
        val noTargets: Boolean = false,
        val zoomInToConnect: Boolean = false,
        val toAddSocket: Boolean = false,
        val toValues: Boolean = false,
    ) : EditorStatus

    /**
     * @property unsaved Edits are pending save.
     * @property placement Placement mode is armed.
     * @property zoomInToConnect Zoom in to connect.
     */
    data class Editing(
        val unsaved: Boolean,
        val placement: Boolean,
        val zoomInToConnect: Boolean = false,
    ) : EditorStatus

    /**
     * Resting state for the graph view. It carries no count or flags, so one shared data object
     * serves every use; unlike the data class states, equality never depends on field values, and
     * its generated toString prints just "Graph".
     */
    data object Graph : EditorStatus

    /**
     * @property import Whether the mapping is an import rather than an export.
     */
    data class Mapping(val import: Boolean) : EditorStatus
}
