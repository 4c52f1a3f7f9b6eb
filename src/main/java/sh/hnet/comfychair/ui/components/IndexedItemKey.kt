package sh.hnet.comfychair.ui.components

import sh.hnet.comfychair.model.PromptPreset

/**
 * Item key lookup for `itemsIndexed`: applies [key] to the position and the preset stored there.
 */
private class IndexedItemKey(private val key: (Int, PromptPreset) -> Any, private val items: List<PromptPreset>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Index must lie within items or get throws; key and row see the same preset.
        return key.invoke(index, items.get(index))
    }
}
