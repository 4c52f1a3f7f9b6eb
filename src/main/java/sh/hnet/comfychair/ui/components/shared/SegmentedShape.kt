package sh.hnet.comfychair.ui.components.shared

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Pill shape for an item in a segmented list: fully rounded on the first/last item,
 * slightly rounded at the seams between middle items.
 */
fun segmentedItemShape(index: Int, count: Int): Shape {
    val large = 20.dp
    val small = 6.dp
    val isFirst = index == 0
    // With count 1, index 0 is both first and last, so all corners get 20dp. With count 3, index 1
    // gets 6dp everywhere.
    val isLast = index == count - 1
    val top = if (isFirst) large else small
    val bottom = if (isLast) large else small
    return RoundedCornerShape(top, top, bottom, bottom)
}
