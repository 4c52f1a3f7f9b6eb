/*
 * Moves an existing note's animated x value toward the note's x coordinate, using the spec it was
 * given.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.WorkflowNote

private class AnimateExistingX(
  private val existing: AnimatedNoteState,
  private val note: WorkflowNote,
  private val animationSpec: FiniteAnimationSpec<Float>,
) {
  suspend fun animate() {
    // Because animate is a suspend function, the caller waits here until this animation stops.
    existing.x.animateTo(note.x, animationSpec)
  }
}
