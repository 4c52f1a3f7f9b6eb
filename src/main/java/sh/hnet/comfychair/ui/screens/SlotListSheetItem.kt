/*
 * Renders one row of a lazy slot list as a segmented list item that reports its slot position when
 * clicked, for use as an item content lambda.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import sh.hnet.comfychair.ui.components.settings.groupShapes
import sh.hnet.comfychair.workflow.SlotPosition

class SlotListSheetItem(
    private val items: List<Pair<SlotPosition, String>>,
    private val slots: List<Pair<SlotPosition, String>>,
    private val onPick: (SlotPosition) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Each entry pairs a slot position with the label shown for it, and index must lie within
        // items.
        val (position, label) = items[index]
        // The row shape depends on the row index and on the size of slots.
        val shapes = groupShapes(index, slots.size)
        // The click action is remembered per onPick and position, so recomposition reuses it until
        // either changes.
        SegmentedListItem(
            onClick = remember(onPick, position) { SlotListSheetPickAction(onPick, position) },
            shapes = shapes,
            supportingContent = SlotListSheetHeadline(label),
            colors = ListItemDefaults.segmentedColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
            ),
            content = SlotListSheetSupporting(position),
        )
    }
}
