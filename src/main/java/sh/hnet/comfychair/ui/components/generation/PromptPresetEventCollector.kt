/*
 * Consumes prompt preset events from a flow, applying prompt changes to the view model and showing
 * the other events as messages.
 */
package sh.hnet.comfychair.ui.components.generation

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

import sh.hnet.comfychair.R
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.viewmodel.PromptPresetEvent
import sh.hnet.comfychair.viewmodel.base.BaseGenerationViewModel

/**
 * FlowCollector for [PromptPresetEvent]s. Dispatches into [viewModel] for prompt-text
 * updates and routes the toast events through [AppErrors].
 */
internal class PromptPresetEventCollector(
    private val viewModel: BaseGenerationViewModel<*>,
    private val context: Context,
) : FlowCollector<PromptPresetEvent> {
    override suspend fun emit(value: PromptPresetEvent) {
        // PresetApplied replaces the positive prompt with the preset's text and ResetPrompt
        // restores the default, while MaxFavoritesReached reports a fixed string rather than one
        // carried by the event.
        when (value) {
            is PromptPresetEvent.PresetApplied -> viewModel.onPositivePromptChange(value.prompt)
            is PromptPresetEvent.ShowToast -> AppErrors.notify(context, value.messageResId)
            is PromptPresetEvent.MaxFavoritesReached ->
                AppErrors.report(context, R.string.prompt_preset_max_favorites)
            is PromptPresetEvent.ResetPrompt -> viewModel.resetPromptToDefault()
        }
    }
}
