package sh.hnet.comfychair.ui.components.generation

// Maps a row index to the caller's content type for the prompt id at that index.
internal class ItemContentTypeFunction(
    private val contentType: (String) -> Any?,
    private val keys: List<String>,
) : Function1<Int, Any?> {
    /**
     * Index must lie within keys, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(keys[index])
}
