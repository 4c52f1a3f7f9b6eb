/*
 * Fades a note's state out, then removes its map entry only if the entry still holds the given
 * fading state.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.snapshots.SnapshotStateMap

private suspend fun removeFadedNote(
    state: AnimatedNoteState,
    animationSpec: FiniteAnimationSpec<Float>,
    animatedNoteStates: SnapshotStateMap<Int, AnimatedNoteState>,
    noteId: Int,
    fading: AnimatedNoteState,
) {
    // Suspends until the fade ends; a newer state stored under noteId meanwhile is kept.
    state.alpha.animateTo(0f, animationSpec)
    // Only remove if the entry is still this fading state
    if (animatedNoteStates[noteId] === fading) {
        animatedNoteStates.remove(noteId)
    }
}
