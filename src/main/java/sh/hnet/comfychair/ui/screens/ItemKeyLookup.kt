package sh.hnet.comfychair.ui.screens

/**
 * Key lookup mapping a grid position to the caller's item key.
 */
internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Keys from `key` must be unique across `items`, because a lazy grid rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
