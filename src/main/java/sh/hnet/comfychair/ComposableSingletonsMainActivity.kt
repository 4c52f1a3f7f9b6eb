package sh.hnet.comfychair

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds one snackbar lambda built once on first use, so every caller gets the same instance. Its
 * key must stay unique, and tracked = false records no recomposition scope for it.
 */
object `ComposableSingletons$MainActivityKt` {
    // Draws each snackbar with horizontal padding and the theme's extra-large shape
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$231518344`: Function3<SnackbarData, Composer, Int, Unit> = composableLambdaInstance(
        key = 231518344,
        tracked = false,
        block = @Composable { snackbarData: SnackbarData ->
            Snackbar(
                snackbarData = snackbarData,
                modifier = Modifier.padding(horizontal = 12.dp),
                shape = MaterialTheme.shapes.extraLarge
            )
        }
    ) as Function3<SnackbarData, Composer, Int, Unit>
}
