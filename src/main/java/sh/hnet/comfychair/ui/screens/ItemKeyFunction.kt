package sh.hnet.comfychair.ui.screens

/**
 * Adapts a two-argument `(index, item)` key lambda to the `(Int) -> Any` shape the lazy list
 * uses, looking the item up in [items].
 */
class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items; otherwise the lookup throws before key runs.
     */
    override fun invoke(i: Int): Any = key.invoke(i, items[i])
}
