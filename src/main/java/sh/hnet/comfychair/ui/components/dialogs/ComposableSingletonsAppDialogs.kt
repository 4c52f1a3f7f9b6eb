/*
 * Holds composable lambdas that the dialogs in this package pass as slot content, so each lambda
 * is created once and reused rather than rebuilt at every call site.
 */
package sh.hnet.comfychair.ui.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import sh.hnet.comfychair.R

/**
 * Shared composable lambdas used by the dialogs in this package.
 */
public object ComposableSingletonsAppDialogs {
    /**
     * The RowScope receiver lets this lambda go straight into a button's content slot, where it
     * shows the localized cancel label.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.button_cancel))
    }

    /**
     * It takes no receiver, so it fits any slot typed as a plain composable lambda.
     */
    internal val optionalHint: @Composable () -> Unit = {
        Text(stringResource(R.string.hint_optional))
    }

    /**
     * A null contentDescription leaves the icon without an accessibility label, and the tint
     * follows the theme's error color.
     */
    internal val errorIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.ErrorOutline,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val secondaryCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.button_cancel))
    }
}
