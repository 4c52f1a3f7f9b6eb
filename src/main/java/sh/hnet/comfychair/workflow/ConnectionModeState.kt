package sh.hnet.comfychair.workflow

/**
 * State for drag-based connection creation mode.
 *
 * @param direction Whether dragging from an output or input slot.
 * @param sourceSlot The SlotPosition the connection drag originates from.
 * @param validTargetSlots Slots that can accept a connection from this source.
 * @param shownType The type to display to the user, or null if none.
 */
data class ConnectionModeState(
    val direction: ConnectionDirection,
    val sourceSlot: SlotPosition,
    val validTargetSlots: List<SlotPosition>,
    val shownType: String? = null,
)
