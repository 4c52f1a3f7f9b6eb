/*
 * Draws one strip entry through ResultThumbnail, marked selected when its index equals
 * currentIndex and described using itemsState's size rather than the size of outputs.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import sh.hnet.comfychair.util.GenerationOutput

@Composable
private fun LazyItemScope.ResultStripItem(
    outputs: List<GenerationOutput>,
    currentIndex: Int,
    enabled: Boolean,
    itemsState: List<GenerationOutput>,
    onIndexSelected: (Int) -> Unit,
    index: Int,
) {
    val output = outputs[index]
    val isSelected = index == currentIndex
    val itemDescription = resultDescription(output, index, itemsState.size)
    // Remembered per callback and index, so recompositions reuse one click lambda until either of
    // them changes.
    val onResultClick =
        remember(onIndexSelected, index) {
            resultSelectAction(onIndexSelected, index)
        }
    ResultThumbnail(
        output,
        isSelected,
        enabled,
        itemDescription,
        index,
        onResultClick,
    )
}
