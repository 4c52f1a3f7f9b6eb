/*
 * Consumes generation screen events from a flow and turns each one into a message the user sees.
 */
package sh.hnet.comfychair.ui.components.generation

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.viewmodel.GenerationScreenEvent

/**
 * FlowCollector for [GenerationScreenEvent]s. Routes the messages through [AppErrors].
 */
internal class GenerationScreenEventCollector(
    private val context: Context,
) : FlowCollector<GenerationScreenEvent> {
    override suspend fun emit(value: GenerationScreenEvent) {
        // ShowToast carries a string resource id and goes through notify with the held context,
        // while ShowToastMessage already carries its text and is reported without a context.
        when (value) {
            is GenerationScreenEvent.ShowToast -> AppErrors.notify(context, value.messageResId)
            is GenerationScreenEvent.ShowToastMessage -> AppErrors.report(value.message)
        }
    }
}
