/*
 * Runs the optional callback when the flag is set, then clears it, even without a callback.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.runtime.MutableState

internal suspend fun noteHeightsChangedEffect(
  onNoteHeightsChanged: (() -> Unit)?,
  noteHeightsChanged: MutableState<Boolean>,
) {
  if (noteHeightsChanged.value) {
    onNoteHeightsChanged?.invoke()
    noteHeightsChanged.value = false
  }
}
