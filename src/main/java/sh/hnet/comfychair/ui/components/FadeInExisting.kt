/*
 * Fades an existing note in by animating its alpha value to 1f, which is fully opaque.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec

private class FadeInExisting(
  private val existing: AnimatedNoteState,
  private val animationSpec: FiniteAnimationSpec<Float>,
) {
  suspend fun animate() {
    existing.alpha.animateTo(1f, animationSpec)
  }
}
