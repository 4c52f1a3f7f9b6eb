package sh.hnet.comfychair.ui.components

import sh.hnet.comfychair.model.PromptPreset

/** Content type lookup for `itemsIndexed`; preset rows have no content type. */
private class IndexedItemType(private val items: List<PromptPreset>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items.get(index)
        // All preset rows share one null content type, so any row's composition can be reused for
        // another.
        return null
    }
}
