/*
 * Holds one composable lambda that draws the Material 3 slider track for a given SliderState at a
 * fixed height, with the end stop indicator turned off by passing null.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Track slot for the playback slider: a 16dp track without a stop indicator.
 */
internal object ComposableSingletonsViewerPlaybackCard {
    /**
     * SliderState and SliderDefaults.Track are experimental Material 3 APIs, so this lambda needs
     * the opt-in to compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val lambda: @Composable (SliderState) -> Unit = { sliderState ->
        SliderDefaults.Track(
            sliderState = sliderState,
            modifier = Modifier.height(16.dp),
            drawStopIndicator = null
        )
    }
}
