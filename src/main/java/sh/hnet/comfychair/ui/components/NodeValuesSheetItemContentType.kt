/*
 * Turns a per-item content type function into an index-based one by looking up items[index].
 */
package sh.hnet.comfychair.ui.components

internal class NodeValuesSheetItemContentType(
    private val contentType: (EditableInput) -> Any?,
    private val items: List<EditableInput>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
