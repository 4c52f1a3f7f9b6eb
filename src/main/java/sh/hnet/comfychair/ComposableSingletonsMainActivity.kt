package sh.hnet.comfychair

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds one snackbar lambda built once on first use, so every caller gets the same instance.
 */
object ComposableSingletonsMainActivity {
    // Draws each snackbar with horizontal padding and the theme's extra-large shape
    internal val snackbarContent: @Composable (SnackbarData) -> Unit = { snackbarData: SnackbarData ->
        Snackbar(
            snackbarData = snackbarData,
            modifier = Modifier.padding(horizontal = 12.dp),
            shape = MaterialTheme.shapes.extraLarge
        )
    }
}
