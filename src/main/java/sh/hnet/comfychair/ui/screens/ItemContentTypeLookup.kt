package sh.hnet.comfychair.ui.screens

/**
 * Content-type lookup for [androidx.compose.foundation.lazy.grid.LazyGridScope.items]
 * that picks the item at the given position and delegates to the caller's
 * [contentType] projector.
 */
internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * A null type is allowed. Items that share a content type can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
