package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import sh.hnet.comfychair.R

// Clear icon for the prompt field.
internal val clearIcon: @Composable () -> Unit =
    { Icon(Icons.Rounded.Close, stringResource(R.string.content_description_clear)) }

// Labels of the positive/negative prompt toggle buttons.
internal val positiveTabText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.tab_prompt_positive))
}

/**
 * Kept top-level like the positive label, so every recomposition passes the same lambda instance;
 * the string is still resolved inside the lambda on each composition, so a language change shows
 * up without rebuilding the value.
 */
internal val negativeTabText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.tab_prompt_negative))
}

// Content of the generate button: icon, spacing, label.
internal val generateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Rounded.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(ButtonDefaults.IconSize),
    )
    Spacer(Modifier.width(ButtonDefaults.IconSpacing))
    Text(stringResource(R.string.button_generate))
}
