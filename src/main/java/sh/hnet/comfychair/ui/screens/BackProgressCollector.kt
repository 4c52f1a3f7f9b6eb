package sh.hnet.comfychair.ui.screens

import androidx.activity.BackEventCompat
import kotlinx.coroutines.flow.FlowCollector
import sh.hnet.comfychair.ui.components.ViewerDismissState

// Drive the dismiss from the back-gesture progress (0..1) so the viewer tracks the
// system back gesture.
internal class BackProgressCollector(
    private val dismiss: ViewerDismissState
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        // Called for each back event, so the dismiss follows the gesture continuously instead of
        // jumping at completion.
        dismiss.backProgress(value.progress)
    }
}
