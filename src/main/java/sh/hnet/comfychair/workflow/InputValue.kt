package sh.hnet.comfychair.workflow

/**
 * Represents an input value, which can be either a literal, a connection, or an unconnected slot
 */
sealed class InputValue {
    /**
     * A Literal can never hold null, because value is non-null Any.
     */
    data class Literal(val value: Any) : InputValue()
    data class Connection(val sourceNodeId: String, val outputIndex: Int) : InputValue()
    data class UnconnectedSlot(val slotType: String) : InputValue()
}
