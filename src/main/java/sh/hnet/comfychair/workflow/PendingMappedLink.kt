/*
 * Describes a pending link from a source field to a target slot's input.
 */
package sh.hnet.comfychair.workflow

data class PendingMappedLink(
    val target: SlotPosition,
    val inputName: String,
    val fieldName: String,
    val sourceTitle: String,
    val addNode: Boolean = false,
    val deletesField: Boolean = false,
)
