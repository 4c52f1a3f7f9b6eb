/*
 * Turns a per-item key function into one looked up by list index.
 */
package sh.hnet.comfychair.ui.components

private class ItemKeyLambda<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
