package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tags each gesture as a slider drag, if it opened on the slider. */
internal class SliderGestureHandler(
    private val gestureOnSlider: BooleanArray,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture restarts after every pointer lifts, so each gesture is tagged afresh;
     * clearing is left to the consumer.
     */
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        awaitSliderDown(gestureOnSlider)
    }
}
