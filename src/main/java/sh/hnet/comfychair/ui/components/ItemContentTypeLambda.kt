/*
 * Turns a per-item content type function into one taking a list index.
 */
package sh.hnet.comfychair.ui.components

private class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
