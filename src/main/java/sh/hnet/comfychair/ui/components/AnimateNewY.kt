package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import sh.hnet.comfychair.workflow.WorkflowNote

private class AnimateNewY(
  private val newState: AnimatedNoteState,
  private val note: WorkflowNote,
  private val animationSpec: FiniteAnimationSpec<Float>,
) {
  /**
   * Suspends while y animates to note.y; launch apart from x to move both at once.
   */
  suspend fun animate() {
    newState.y.animateTo(note.y, animationSpec)
  }
}
