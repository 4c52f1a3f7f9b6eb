/*
 * Fades a new note in by animating its alpha value to 1f, which is fully opaque.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec

private class FadeInNew(
  private val newState: AnimatedNoteState,
  private val animationSpec: FiniteAnimationSpec<Float>,
) {
  suspend fun animate() {
    newState.alpha.animateTo(1f, animationSpec)
  }
}
