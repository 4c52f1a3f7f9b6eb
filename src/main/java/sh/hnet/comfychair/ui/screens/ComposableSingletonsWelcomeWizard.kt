/*
 * Provides shared composable lambdas: two decorative icons, a column listing what a backup
 * includes, and two text-only button contents. The RowScope receivers match the shape of a
 * button's content slot, while the receiver-less ones fit plain composable slots such as icons or
 * body content. Every string is resolved through stringResource when composed, so the labels
 * follow the current locale and configuration.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.SettingsBackupRestore
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import sh.hnet.comfychair.R

/**
 * A null contentDescription makes screen readers skip this icon, so any spoken meaning has to come
 * from nearby text.
 */
val serverStepIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Rounded.Dns,
        contentDescription = null, // decorative
    )
}

val backupRestoreStepIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Rounded.SettingsBackupRestore,
        contentDescription = null, // decorative
    )
}

// Lists what a backup contains
val backupContentsList: @Composable () -> Unit = @Composable {
    // Zero horizontal padding keeps the rows flush with the parent's edges, while 6 dp vertically
    // separates the list from surrounding content.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(
            horizontal = 0.dp,
            vertical = 6.dp
        )
    ) {
        // Only the servers row passes supporting text; the other three calls compile because
        // BackupContentsRow gives that parameter a default.
        BackupContentsRow(
            icon = Icons.Rounded.Dns,
            title = stringResource(id = R.string.label_backup_item_servers),
            supporting = stringResource(id = R.string.desc_backup_item_servers)
        )
        BackupContentsRow(
            icon = Icons.Rounded.AccountTree,
            title = stringResource(id = R.string.label_backup_item_workflows),
        )
        BackupContentsRow(
            icon = Icons.Rounded.Bookmark,
            title = stringResource(id = R.string.label_backup_item_prompts),
        )
        BackupContentsRow(
            icon = Icons.Rounded.Tune,
            title = stringResource(id = R.string.label_backup_item_settings),
        )
    }
}

val backupChangeButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = stringResource(id = R.string.button_backup_change)
    )
}

val viewButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = stringResource(id = R.string.button_view)
    )
}
