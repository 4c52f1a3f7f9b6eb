package sh.hnet.comfychair.ui.components

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * App-wide snackbar host for surfaces without their own Scaffold.
 * Null when no host is provided above the caller.
 */
val LocalAppSnackbarHostState = staticCompositionLocalOf<SnackbarHostState?> { null }
