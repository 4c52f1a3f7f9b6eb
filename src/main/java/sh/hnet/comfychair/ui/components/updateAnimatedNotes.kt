/*
 * Reconciles per-note animated states with the current note list. Missing notes fade out and are
 * removed, listed notes take new data and move or snap to their spot, and new notes appear. Each
 * x, y and alpha animation runs in its own launched coroutine, so they move in parallel.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sh.hnet.comfychair.workflow.WorkflowNote

/**
 * Update animated note states to match the current notes list.
 */
private suspend fun CoroutineScope.updateAnimatedNotes(
    notes: List<WorkflowNote>,
    appearInPlace: Boolean,
    animatedNoteStates: SnapshotStateMap<Int, AnimatedNoteState>,
    fadeScope: CoroutineScope,
    animationSpec: FiniteAnimationSpec<Float>,
    justDroppedNoteId: Int?,
    onJustDroppedNoteRendered: (() -> Unit)?,
) {
    val currentNoteIds = notes.map { it.id }.toSet()
    // True only when appearInPlace is set and nothing is tracked yet, so later calls that add
    // notes still animate them in.
    val appearWithoutAnimation = appearInPlace && animatedNoteStates.isEmpty()

    // The keys are copied so the map can be written inside the loop.
    val keysSnapshot = animatedNoteStates.keys.toList()
    for (noteId in keysSnapshot) {
        if (noteId !in currentNoteIds) {
            val existingState = animatedNoteStates[noteId]
            // Skipping states that are already fading keeps a repeated call from launching a
            // second fade for the same note.
            if (existingState != null && !existingState.isFadingOut && existingState.noteData != null) {
                val fadingState = existingState.copy(isFadingOut = true)
                animatedNoteStates[noteId] = fadingState

                fadeScope.launch {
                    existingState.alpha.animateTo(0f, animationSpec)
                    // The entry is removed only if it still holds this fading state; a note that
                    // reappeared meanwhile got a fresh state and is kept.
                    if (animatedNoteStates[noteId] == fadingState) {
                        animatedNoteStates.remove(noteId)
                    }
                }
            }
        }
    }

    for (note in notes) {
        val existingState = animatedNoteStates[note.id]
        if (existingState != null && !existingState.isFadingOut) {
            if (existingState.x.value != note.x || existingState.y.value != note.y) {
                // The just-dropped note jumps straight to its spot, and the callback fires once it
                // is placed.
                if (justDroppedNoteId != null && note.id == justDroppedNoteId) {
                    existingState.x.snapTo(note.x)
                    existingState.y.snapTo(note.y)
                    onJustDroppedNoteRendered?.invoke()
                } else {
                    launch {
                        existingState.x.animateTo(note.x, animationSpec)
                    }
                    launch {
                        existingState.y.animateTo(note.y, animationSpec)
                    }
                }
            }
            // The copy shares the same Animatables, so animations already launched keep driving
            // the stored state.
            animatedNoteStates[note.id] = existingState.copy(noteData = note)
            if (existingState.alpha.value != 1f) {
                launch {
                    existingState.alpha.animateTo(1f, animationSpec)
                }
            }
        } else {
            if (appearWithoutAnimation) {
                animatedNoteStates[note.id] = AnimatedNoteState(
                    x = Animatable(note.x),
                    y = Animatable(note.y),
                    alpha = Animatable(1f),
                    noteData = note,
                )
            } else {
                // New notes start at (0, 0) with alpha 0, then glide to their position while
                // fading in.
                val newState = AnimatedNoteState(
                    x = Animatable(initialValue = 0f),
                    y = Animatable(initialValue = 0f),
                    alpha = Animatable(initialValue = 0f),
                    noteData = note,
                )
                animatedNoteStates[note.id] = newState

                launch {
                    newState.x.animateTo(note.x, animationSpec)
                }
                launch {
                    newState.y.animateTo(note.y, animationSpec)
                }
                launch {
                    newState.alpha.animateTo(1f, animationSpec)
                }
            }
        }
    }
}
