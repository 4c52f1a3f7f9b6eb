package sh.hnet.comfychair.ui.components.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable content used by the settings parts. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
internal object ComposableSingletonsSettingsPartsKt {
    /** Small loading indicator. */
    val loadingIndicator: @Composable () -> Unit = {
        LoadingIndicator(modifier = Modifier.size(24.dp))
    }

    /** "Open in new" icon without content description. */
    val openInNewIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null)
    }
}
