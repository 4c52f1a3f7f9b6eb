package sh.hnet.comfychair.ui.components.shared

import androidx.compose.runtime.Composable

/**
 * A single selectable search filter option.
 *
 * Each filter has a [key], a display [label], its current [selected] state and an [onToggle]
 * callback. Pass `null` for [leading] to render no leading content.
 */
class SearchFilter(
    val key: String,
    val label: String,
    val selected: Boolean,
    val onToggle: () -> Unit,
    val leading: @Composable (() -> Unit)? = null,
)
