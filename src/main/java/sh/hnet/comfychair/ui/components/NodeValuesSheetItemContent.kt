/*
 * Renders one editable input of the node values sheet as a lazy list item. The item's name is
 * bound into the edit and reset callbacks, so InputEditor only passes back new values.
 */
package sh.hnet.comfychair.ui.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class NodeValuesSheetItemContent(
    private val items: List<EditableInput>,
    private val onEditChange: (String, Any) -> Unit,
    private val onResetToDefault: (String) -> Unit,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val item = items[index]
        // Remembered per callback and item, so the same lambda instance is reused across
        // recompositions until either changes.
        val onValueChange = remember(onEditChange, item) {
            { newValue: Any ->
                onEditChange(item.name, newValue)
            }
        }
        val onReset = remember(onResetToDefault, item) {
            { onResetToDefault(item.name) }
        }
        InputEditor(
            item,
            onValueChange,
            onReset,
            context,
        )
    }
}
