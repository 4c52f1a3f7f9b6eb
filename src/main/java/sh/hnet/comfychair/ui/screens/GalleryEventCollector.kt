package sh.hnet.comfychair.ui.screens

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.viewmodel.GalleryEvent

/**
 * Collector for one-shot [GalleryEvent]s: toast events are shown through
 * [AppErrors]; media events are ignored here.
 */
internal class GalleryEventCollector(private val context: Context) : FlowCollector<GalleryEvent> {
    override suspend fun emit(value: GalleryEvent) {
        // Only toasts are acted on here; ShowMedia is taken from the flow with no effect.
        when (value) {
            is GalleryEvent.ShowToast -> AppErrors.notify(context, value.messageResId)
            is GalleryEvent.ShowMedia -> Unit
        }
    }
}
