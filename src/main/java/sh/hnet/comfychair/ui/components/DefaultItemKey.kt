/*
 * Item key function that returns null for any item passed in.
 */
package sh.hnet.comfychair.ui.components

private object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
