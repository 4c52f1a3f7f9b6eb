package sh.hnet.comfychair.ui.screens

/**
 * Default per-item lookup for grid items: always yields null.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns null for every input, including a null item.
     */
    override fun invoke(item: Any?): Any? = null
}
