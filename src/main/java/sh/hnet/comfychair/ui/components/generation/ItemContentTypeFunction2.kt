package sh.hnet.comfychair.ui.components.generation

// Same as ItemContentTypeFunction, for the second queue list.
internal class ItemContentTypeFunction2(
    private val contentType: (String) -> Any?,
    private val keys: List<String>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within keys, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(keys[index])
}
