/*
 * Defines two top-level composable lambdas with a RowScope receiver, each rendering one localized
 * label as button content; the text is looked up from resources when composed.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import sh.hnet.comfychair.R

val freeMemoryButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = R.string.button_free_memory))
}

val unloadModelsButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(id = R.string.button_unload_models))
}
