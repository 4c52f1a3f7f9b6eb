/*
 * Draws one queue row for the prompt id at a given index in keys, using the prompt's tracked job,
 * its registry description and the shared generation state. Each call first folds the item and
 * index change checks into dirty bits, then either composes the row inside a replace group or
 * skips to the group end and keeps what was drawn before. Thumbnail, progress and actions go to
 * QueueRow as remembered lambdas, while the title is composed directly.
 */
package sh.hnet.comfychair.ui.components.generation

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sh.hnet.comfychair.queue.JobDescription
import sh.hnet.comfychair.queue.JobRegistry
import sh.hnet.comfychair.queue.QueueSnapshot
import sh.hnet.comfychair.queue.TrackedJob
import sh.hnet.comfychair.viewmodel.GenerationViewModel

// Row content for prompts tracked by this app: thumbnail, title, progress and actions.
internal class GenerationItemContent(
    private val keys: List<String>,
    private val own: Map<String, TrackedJob>,
    private val state: State<GenerationState>,
    private val livePreview: State<GenerationProgress?>,
    private val viewModel: GenerationViewModel,
    private val context: Context,
    private val snapshot: MutableState<QueueSnapshot?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller has not settled the item's bits (bits 1 and 2 are zero), the composer is
        // asked; 0b100 marks the item changed and 0b010 unchanged, and the index check below does
        // the same at bits 4 and 5.
        if (changed and 0b110 == 0) {
            dirty = dirty or if (composer.changed(item)) 0b100 else 0b010
        }
        if (changed and 0b110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b100000 else 0b010000
        }
        // Example: changed is 0, the item is unchanged and the index changed, so dirty is
        // 0b100010; masked, that is 0b10, not 0b10010010, so the row is composed again.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The index must lie within keys or this throws, so keys has to match the row count
            // given to the list.
            val promptId = keys[index]
            // Must be closed by the endReplaceGroup below on this same path, or the composer's
            // group structure no longer lines up.
            composer.startReplaceGroup(1725693154)
            sourceInformation(
                composer,
                "CN(promptId)*146@7307L545,157@7889L28,158@7956L784,169@8777L285,145@7263L1821:QueueSheet.kt#1orqr",
            )
            // A prompt id missing from own yields a null job, so ownerInfo receives a null owner
            // id.
            val job = own[promptId]
            val owner = ownerInfo(job?.ownerId)
            val description = JobRegistry.description(promptId)
            // Only the prompt currently running reports progress
            var percent: Int
            var maxProgress: Int
            // Reading state.value during composition subscribes this row to that state. Example:
            // state holds this promptId with progress 7 and maxProgress 20, so the row gets 7 and
            // 20.
            if (state.value.promptId == promptId) {
                percent = state.value.progress
                maxProgress = state.value.maxProgress
            } else {
                percent = 0
                maxProgress = 0
            }
            QueueRow(
                rememberComposableLambda(188160313, true, QueueThumbnail(owner, livePreview), composer, 54),
                jobTitle(owner, description, composer, JobDescription.`$stable` shl 3),
                rememberComposableLambda(1652511223, true, QueueProgressLambda(percent, maxProgress), composer, 54),
                rememberComposableLambda(
                    -1910280618, true,
                    QueueActions(viewModel, promptId, context, snapshot), composer, 54,
                ),
                composer, 3462, 0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the row drawn last time is kept as it is.
            composer.skipToGroupEnd()
        }
    }
}
