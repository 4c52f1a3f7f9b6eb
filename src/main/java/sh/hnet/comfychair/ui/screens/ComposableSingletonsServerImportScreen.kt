package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R

/**
 * ServerImportScreen Composable Singletons
 *
 * Stable lambda instances for ServerImportScreen to prevent unnecessary recompositions.
 */
object ComposableSingletonsServerImportScreen {
    /** TopAppBar title */
    val titleContent: @Composable () -> Unit = { Text(stringResource(R.string.title_server_import)) }

    /** Button content: Retry icon + text */
    val retryButtonContent: @Composable RowScope.() -> Unit = { ButtonIcon(Icons.Rounded.Refresh); Text(stringResource(R.string.button_retry)) }

    /** Button content: "View" text */
    val viewButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.button_view)) }

    /** Button content: Import icon + text */
    val importFromFileButtonContent: @Composable RowScope.() -> Unit = {
        ButtonIcon(Icons.Rounded.UploadFile)
        Text(stringResource(R.string.button_import_from_file))
    }

    /** Button content: Refresh icon + text */
    val refreshButtonContent: @Composable RowScope.() -> Unit = { ButtonIcon(Icons.Rounded.Refresh); Text(stringResource(R.string.button_refresh)) }

    /** Bottom spacing - uses NavigationBar insets */
    val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars)) }

    /** Small LoadingIndicator */
    val loadingIndicatorContent: @Composable () -> Unit = { LoadingIndicator(modifier = Modifier.size(24.dp)) }

    /** Already imported check icon */
    val importedIcon: @Composable () -> Unit = { Icon(Icons.Rounded.CheckCircle, contentDescription = stringResource(R.string.label_server_workflow_imported)) }

    /** Workflow icon in a rounded secondary container */
    val workflowIcon: @Composable () -> Unit = { Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) { Icon(Icons.Rounded.AccountTree, contentDescription = null, tint = MaterialTheme.colorScheme.onSecondaryContainer) } }
}
