/*
 * Draws one queue row for the prompt id at a given index using only the queue snapshot: a fixed
 * icon, a title from the snapshot's prompt entry, indeterminate progress and a null action slot.
 * It runs the same dirty-bit check as the tracked row, composing inside a replace group or
 * skipping to the group end when item and index are unchanged.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sh.hnet.comfychair.queue.QueueSnapshot

// Row content for queue entries not tracked by this app; the title comes from
// the snapshot's prompt entry, and the row has no actions.
internal class SnapshotItemContent(
    private val keys: List<String>,
    private val snapshot: QueueSnapshot?,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 0b110 == 0) {
            dirty = dirty or if (composer.changed(item)) 0b100 else 0b010
        }
        if (changed and 0b110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b100000 else 0b010000
        }
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The index must lie within keys or this throws.
            val promptId = keys[index]
            composer.startReplaceGroup(1975734479)
            sourceInformation(composer, "CN(promptId)*185@9671L46,183@9569L292:QueueSheet.kt#1orqr")
            // A null snapshot, or a prompt id missing from its prompts, passes null to
            // otherJobTitle; no percent is read here, so the progress shown stays indeterminate
            // whatever the job is doing.
            QueueRow(
                `ComposableSingletons$QueueSheetKt`.otherClientIcon,
                otherJobTitle(snapshot?.prompts?.get(promptId), composer, 0),
                `ComposableSingletons$QueueSheetKt`.indeterminateProgress,
                null,
                composer, 390, 8,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the row drawn last time when item and index are unchanged.
            composer.skipToGroupEnd()
        }
    }
}
