/*
 * Renders the settings page for the currently connected server from the view model's server
 * settings state. The page shows a usage card with RAM and VRAM meters and memory-freeing buttons,
 * a software versions group, a maintenance group and a logout button. System stats are requested
 * once on entry. Resource auto-refresh runs only while the screen is in composition and is stopped
 * when it is disposed. UsageCard and Meter hold no state: they draw what the screen passes in and
 * report taps back through callbacks, and a confirmation dialog guards clearing history.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.ServerStorage
import sh.hnet.comfychair.ui.components.settings.ConfirmDestructiveDialog
import sh.hnet.comfychair.ui.components.settings.SettingsActionButton
import sh.hnet.comfychair.ui.components.settings.SettingsActionRow
import sh.hnet.comfychair.ui.components.settings.SettingsGroup
import sh.hnet.comfychair.ui.components.settings.SettingsInfoRow
import sh.hnet.comfychair.ui.components.settings.SettingsPage
import sh.hnet.comfychair.viewmodel.SettingsViewModel
import sh.hnet.comfychair.viewmodel.SystemStats

@Composable
fun ServerSettingsScreen(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
) {
    // Every new emission of the view model's state recomposes the page, so loading flags, stats
    // and hostname all track the view model.
    val state by viewModel.serverSettingsState.collectAsState()
    val context = LocalContext.current

    // The server id is read once on first composition and remembered. A later change to
    // ConnectionManager.currentServerId does not update the title while the screen stays composed.
    val savedServerId = remember { ConnectionManager.currentServerId }
    // Keyed on the id, so storage is only queried when the id changes. A null id gives a null
    // server, and the title falls back to the generic string resource.
    val savedServer = remember(savedServerId) {
        savedServerId?.let { ServerStorage(context).getServer(it) }
    }

    // Dialog visibility lives in local composition state rather than in the view model, so it
    // starts hidden each time the screen is composed.
    var showClearHistoryDialog by remember { mutableStateOf(false) }

    // The Unit key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadSystemStats()
    }
    // Start and stop are paired in one effect so the auto-refresh cannot outlive the screen.
    // Navigating away triggers onDispose and stops it.
    DisposableEffect(Unit) {
        viewModel.startResourceAutoRefresh()
        onDispose { viewModel.stopResourceAutoRefresh() }
    }

    // The subtitle is built as "host:port" only when a hostname is known; an empty hostname leaves
    // the subtitle out.
    SettingsPage(
        title = savedServer?.name ?: stringResource(R.string.title_server_settings),
        onNavigateBack = onNavigateBack,
        subtitle = if (state.hostname.isNotEmpty()) "${state.hostname}:${state.port}" else null,
    ) {
        // With no stats, the run branch shows a spinner only while loading. If loading has
        // finished without stats, neither the usage card nor the software group appears.
        state.systemStats?.let { stats ->
            UsageCard(
                stats = stats,
                isFreeing = state.isFreeingMemory,
                onFreeMemory = { viewModel.freeServerMemory(unloadModels = false) },
                onUnloadModels = { viewModel.freeServerMemory(unloadModels = true) },
            )

            SettingsGroup(title = stringResource(R.string.title_server_software)) {
                row { shapes ->
                    SettingsInfoRow(
                        shapes = shapes,
                        title = stringResource(R.string.label_operating_system),
                        value = stats.os
                    )
                }
                row { shapes ->
                    SettingsInfoRow(
                        shapes = shapes,
                        title = "ComfyUI",
                        value = stats.comfyuiVersion
                    )
                }
                row { shapes ->
                    SettingsInfoRow(
                        shapes = shapes,
                        title = "Python",
                        value = stats.pythonVersion
                    )
                }
                row { shapes ->
                    SettingsInfoRow(
                        shapes = shapes,
                        title = "PyTorch",
                        value = stats.pytorchVersion
                    )
                }
            }
        } ?: run {
            if (state.isLoadingStats) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    LoadingIndicator()
                }
            }
        }

        // The maintenance group sits outside the stats branch, so refresh and clear history stay
        // available even when stats are missing.
        SettingsGroup(title = stringResource(R.string.title_server_maintenance)) {
            row { shapes ->
                SettingsActionRow(
                    shapes = shapes,
                    icon = Icons.Rounded.Refresh,
                    title = stringResource(R.string.button_refresh_models),
                    onClick = { viewModel.refreshServerData() },
                    isLoading = state.isRefreshingModels,
                )
            }
            row { shapes ->
                SettingsActionRow(
                    shapes = shapes,
                    icon = Icons.Rounded.DeleteSweep,
                    title = stringResource(R.string.button_clear_history),
                    onClick = { showClearHistoryDialog = true },
                    destructive = true,
                    isLoading = state.isClearingHistory,
                )
            }
        }

        // Logout is delegated to the caller; this screen does no logout work itself.
        SettingsActionButton(
            icon = Icons.AutoMirrored.Rounded.Logout,
            label = stringResource(R.string.action_logout),
            onClick = onLogout,
        )
    }

    // The dialog is composed only while the flag is set, and dismissing it resets the flag.
    if (showClearHistoryDialog) {
        ConfirmDestructiveDialog(
            title = stringResource(R.string.title_confirm_clear_history),
            message = stringResource(R.string.msg_confirm_clear_history),
            confirmText = stringResource(R.string.button_clear),
            onConfirm = { viewModel.clearHistory() },
            onDismiss = { showClearHistoryDialog = false },
            icon = Icons.Rounded.DeleteSweep,
        )
    }
}

@Composable
private fun UsageCard(
    stats: SystemStats,
    isFreeing: Boolean,
    onFreeMemory: () -> Unit,
    onUnloadModels: () -> Unit,
) {
    // A single card groups all meters with the two memory actions below them.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The RAM meter is skipped when the reported total is zero or less, which also keeps
            // Meter from dividing by zero. Used memory is derived as total minus free; for example
            // 32 GB total and 20 GB free shows 12 GB used.
            if (stats.ramTotalGB > 0) {
                Meter(
                    label = stringResource(R.string.title_ram_usage),
                    usedGB = stats.ramTotalGB - stats.ramFreeGB,
                    totalGB = stats.ramTotalGB,
                )
            }
            // GPUs reporting no VRAM total are dropped, and each remaining GPU gets its own meter
            // labelled with its name.
            stats.gpus.filter { it.vramTotalGB > 0 }.forEach { gpu ->
                Meter(
                    label = stringResource(R.string.label_vram_of, gpu.name),
                    usedGB = gpu.vramTotalGB - gpu.vramFreeGB,
                    totalGB = gpu.vramTotalGB,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
            ) {
                // Both buttons share the isFreeing flag, so neither can be tapped again until the
                // current free request finishes.
                FilledTonalButton(
                    onClick = onFreeMemory,
                    enabled = !isFreeing,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(CornerSize(50), CornerSize(8.dp), CornerSize(8.dp), CornerSize(50)),
                ) {
                    freeMemoryButtonContent()
                }
                FilledTonalButton(
                    onClick = onUnloadModels,
                    enabled = !isFreeing,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(CornerSize(8.dp), CornerSize(50), CornerSize(50), CornerSize(8.dp)),
                ) {
                    unloadModelsButtonContent()
                }
            }
        }
    }
}

/**
 * Expects totalGB greater than zero; both callers in UsageCard check this before calling.
 */
@Composable
private fun Meter(label: String, usedGB: Double, totalGB: Double) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = stringResource(R.string.label_memory_usage, usedGB, totalGB),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        LinearProgressIndicator(
            progress = { (usedGB / totalGB).toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
