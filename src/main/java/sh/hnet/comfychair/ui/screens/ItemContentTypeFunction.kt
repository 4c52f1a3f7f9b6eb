package sh.hnet.comfychair.ui.screens

/**
 * Content type for the row at an index of [items]. No content type is given,
 * so it is always null.
 */
class ItemContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside items throws here, before null is returned.
        items[i]
        return null
    }
}
