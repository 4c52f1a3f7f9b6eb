package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.WorkflowNote

private class AnimateNewX(
  private val newState: AnimatedNoteState,
  private val note: WorkflowNote,
  private val animationSpec: FiniteAnimationSpec<Float>,
) {
  /**
   * Suspends while x animates to note.x; launch apart from y to move both at once.
   */
  suspend fun animate() {
    newState.x.animateTo(note.x, animationSpec)
  }
}
