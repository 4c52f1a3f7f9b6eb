/*
 * Wraps content in a Box with a null overscroll factory, so scrollables inside it draw no
 * overscroll effect.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier

/** Holds scrolling content that shows no overscroll effect (no stretch at the ends). */
@Composable
fun NoOverscrollContainer(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The provided null reaches every composable in content, including nested scrollables, not
    // only the direct child.
    CompositionLocalProvider(LocalOverscrollFactory provides null) {
        Box(modifier = modifier, content = content)
    }
}
