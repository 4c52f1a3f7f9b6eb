package sh.hnet.comfychair.ui.components.generation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import sh.hnet.comfychair.R

// Label of the "random" seed toggle button.
internal val seedRandomText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.option_seed_random)) }

// Label of the "fixed" seed toggle button.
internal val seedFixedText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.option_seed_fixed)) }

// Label of the seed input field.
internal val seedLabel: @Composable () -> Unit = { Text(stringResource(R.string.label_seed)) }

// Content of the "reuse last seed" text button: history icon followed by its label.
internal val reuseLastSeedButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.History, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(stringResource(R.string.button_reuse_last_seed), modifier = Modifier.padding(start = 8.dp))
}
