/*
 * Animates the y position of newly added items toward their targets: a class covers a note's
 * state, and a top-level suspend function does the same for a group's state.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.WorkflowNote
import sh.hnet.comfychair.workflow.RenderedGroup

private class AnimateNewY(
  private val newState: AnimatedNoteState,
  private val note: WorkflowNote,
  private val animationSpec: FiniteAnimationSpec<Float>,
) {
  suspend fun animate() {
    // The target is the note's own y, so a note animates toward wherever its data places it.
    newState.y.animateTo(note.y, animationSpec)
  }
}

/** Animates a new group's y position to its target value. */
internal suspend fun animateNewY(newState: AnimatedGroupState, group: RenderedGroup, animationSpec: FiniteAnimationSpec<Float>) {
    // The target is the rendered group's y rather than a note's, since groups keep their own state
    // type.
    newState.y.animateTo(group.y, animationSpec)
}
