/*
 * Animates the x position of newly added items toward their targets: a class covers a note's
 * state, and a top-level suspend function does the same for a group's state.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.WorkflowNote
import sh.hnet.comfychair.workflow.RenderedGroup

private class AnimateNewX(
  private val newState: AnimatedNoteState,
  private val note: WorkflowNote,
  private val animationSpec: FiniteAnimationSpec<Float>,
) {
  suspend fun animate() {
    // The target is the note's own x, so a note animates toward wherever its data places it.
    newState.x.animateTo(note.x, animationSpec)
  }
}

/** Animates a new group's x position to its target value. */
internal suspend fun animateNewX(newState: AnimatedGroupState, group: RenderedGroup, animationSpec: FiniteAnimationSpec<Float>) {
    // The target is the rendered group's x rather than a note's, since groups keep their own state
    // type.
    newState.x.animateTo(group.x, animationSpec)
}
