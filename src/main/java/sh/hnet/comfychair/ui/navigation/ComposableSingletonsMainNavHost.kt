/*
 * Supplies a Material 3 snackbar inset 12 dp horizontally with the theme's extra-large shape.
 */
package sh.hnet.comfychair.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The lambda is built once, when the object is first used, and every caller then shares that one
 * instance.
 */
internal object ComposableSingletonsMainNavHost {
    // Snackbar shown by the main nav host's snackbar host.
    val snackbarContent: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            modifier = Modifier.padding(horizontal = 12.dp),
            shape = MaterialTheme.shapes.extraLarge
        )
    }
}
