package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.workflow.SlotPosition

// Content type for the slot list items; every item shares the same (null) type.
class SlotListSheetContentType(
    private val items: List<Pair<SlotPosition, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing throws for an out-of-range index even though the result is unused.
        items[index]
        return null
    }
}
