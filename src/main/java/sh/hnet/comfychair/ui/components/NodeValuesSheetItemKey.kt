/*
 * Turns a per-item key function into an index-based one via items[index].
 */
package sh.hnet.comfychair.ui.components

internal class NodeValuesSheetItemKey(
    private val key: (EditableInput) -> Any,
    private val items: List<EditableInput>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
