/*
 * Renders one row of the prompt preset list inside a lazy indexed list. It looks up the preset at
 * the given position and, unless Compose can skip the item, builds remembered click, favorite,
 * edit, duplicate and delete actions. Those actions and a search highlight are passed to
 * PresetRow. The delete action only stores the preset in the shared presetToDelete state, leaving
 * confirmation to whoever reads that state.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import sh.hnet.comfychair.model.PromptPreset
import sh.hnet.comfychair.ui.components.settings.groupShapes

/** Item content for `itemsIndexed` over the prompt presets: renders one [PresetRow] per preset. */
private class PromptPresetItemContent(private val items: List<PromptPreset>, private val searchQuery: String, private val presets: List<PromptPreset>, private val onPresetSelected: (String) -> Unit, private val onDismiss: () -> Unit, private val onToggleFavorite: (String) -> Unit, private val onEditPreset: (String) -> Unit, private val onDuplicatePreset: (String) -> Unit, private val presetToDelete: MutableState<PromptPreset?>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Starts from the caller's change bits, then fills in the scope and index slots where the
        // caller left them unknown.
        var `$dirty`: Int = changed
        sourceInformation(composer,"CN(it)214@10668L26:LazyDsl.kt#428nma")
        if (`$dirty` and 0x6 == 0) {
            // When bits 0x6 are clear, the scope's state is checked here: 0x4 means changed and
            // 0x2 means unchanged.
            `$dirty` = `$dirty` or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if (`$dirty` and 0x30 == 0) {
            // The index slot works the same way: 0x20 means changed and 0x10 means unchanged.
            `$dirty` = `$dirty` or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body can be skipped only when the masked bits equal 0x92. That means scope unchanged
        // (0x2), index unchanged (0x10), 0x80 set and 0x1 clear. For example, a value of 0x92 may
        // skip, while 0xA2 always runs.
        if (composer.shouldExecute(`$dirty` and 0x93 != 0x92, `$dirty` and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996, `$dirty`, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val preset = items.get(index)
            // Must be closed by the endReplaceGroup call after PresetRow.
            composer.startReplaceGroup(-1468950948)
            sourceInformation(composer,"CN(index,preset)*188@9775L32,189@9853L159,193@10069L31,194@10147L27,195@10226L32,196@10307L27,185@9581L787:PromptLibraryDialog.kt#w49qbx")
            // A query of " cat " becomes "cat", and a blank query becomes null, so no highlight is
            // applied.
            val highlightQuery = searchQuery.trim().ifEmpty { null }
            // The row count comes from presets.size, not items. Shifting the index bits right by 3
            // moves them into the first argument slot: 0x20 shr 3 and 0xe gives 0x4.
            val shapes = groupShapes(index, presets.size, composer, `$dirty` shr 0x3 and 0xe)
            sourceInformationMarkerStart(composer, 1615190547, "CC(remember):PromptLibraryDialog.kt#9igjgp")
            // Uses `or` instead of `||` so every changed() call runs on each pass and the
            // remembered slots stay in step.
            val clickInvalid = composer.changed(onPresetSelected) or composer.changed(preset) or composer.changed(onDismiss)
            val clickCache = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet. The lambda is rebuilt then, or
            // whenever a captured input changed; otherwise the cached lambda is reused.
            val clickAction = (if (clickInvalid || clickCache === Composer.Empty) {
                // Selects the preset first and then closes the dialog.
                val value = { ->
                    onPresetSelected(preset.id)
                    onDismiss()
                }
                composer.updateRememberedValue(value)
                value
            }
            else  {
                clickCache
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1615197331, "CC(remember):PromptLibraryDialog.kt#9igjgp")
            val favoriteInvalid = composer.changed(onToggleFavorite) or composer.changed(preset)
            val favoriteCache = composer.rememberedValue()
            val toggleFavoriteAction = (if (favoriteInvalid || favoriteCache === Composer.Empty) {
                val value = { -> onToggleFavorite(preset.id) }
                composer.updateRememberedValue(value)
                value
            } else  {
                favoriteCache
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1615199823, "CC(remember):PromptLibraryDialog.kt#9igjgp")
            val editInvalid = composer.changed(onEditPreset) or composer.changed(preset)
            val editCache = composer.rememberedValue()
            val editAction = (if (editInvalid || editCache === Composer.Empty) {
                val value = { -> onEditPreset(preset.id) }
                composer.updateRememberedValue(value)
                value
            } else  {
                editCache
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1615202356, "CC(remember):PromptLibraryDialog.kt#9igjgp")
            val duplicateInvalid = composer.changed(onDuplicatePreset) or composer.changed(preset)
            val duplicateCache = composer.rememberedValue()
            val duplicateAction = (if (duplicateInvalid || duplicateCache === Composer.Empty) {
                val value = { -> onDuplicatePreset(preset.id) }
                composer.updateRememberedValue(value)
                value
            } else  {
                duplicateCache
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1615204943, "CC(remember):PromptLibraryDialog.kt#9igjgp")
            // Only the preset is checked here; presetToDelete is captured without a change check.
            val deleteInvalid = composer.changed(preset)
            val deleteCache = composer.rememberedValue()
            val deleteAction = (if (deleteInvalid || deleteCache === Composer.Empty) {
                // Marks the preset for the delete confirmation
                val value = { -> presetToDelete.value = preset }
                composer.updateRememberedValue(value)
                value
            } else  {
                deleteCache
            }) as () -> Unit
            sourceInformationMarkerEnd(composer)
            PresetRow(preset = preset, highlightQuery = highlightQuery, shapes = shapes, onClick = clickAction, onToggleFavorite = toggleFavoriteAction, onEdit = editAction, onDuplicate = duplicateAction, onDelete = deleteAction, composer = composer, `$changed` = 0x0)
            // Closes the group opened before the preset lookup.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the row's previous output when nothing it depends on has changed.
            composer.skipToGroupEnd()
        }
    }
}
