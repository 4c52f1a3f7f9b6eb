/*
 * Maps a list index to the content type of the item at that index.
 */
package sh.hnet.comfychair.ui.screens

private class MissingNodesDialogItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
