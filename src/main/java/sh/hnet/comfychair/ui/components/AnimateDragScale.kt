/*
 * Scales a dragged item up to 1.08 while something is dragged and back to 1 otherwise, suspending
 * until the tween ends.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * Animates drag scale effect
 */
suspend fun animateDragScale(
    draggingNodeId: String?,
    draggingNoteId: Int?,
    dragScale: Animatable<Float, AnimationVector1D>
) {
    // Either id being non-null counts as a drag, so a note alone triggers the grow.
    if (draggingNodeId != null || draggingNoteId != null) {
        dragScale.animateTo(1.08f, tween(150, easing = FastOutSlowInEasing))
    } else {
        dragScale.animateTo(1f, tween(100, easing = FastOutSlowInEasing))
    }
}
