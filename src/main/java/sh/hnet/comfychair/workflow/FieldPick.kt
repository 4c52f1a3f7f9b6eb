package sh.hnet.comfychair.workflow

/** A pick on a node: the picked input field (if any) and its target slot positions. */
data class FieldPick(val fieldId: String?, val targets: List<SlotPosition>)
