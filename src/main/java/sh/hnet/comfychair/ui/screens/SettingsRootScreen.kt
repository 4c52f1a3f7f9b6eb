/*
 * Builds the settings landing list from read-only state and hands every navigation choice back
 * through the route callback. The server name comes from persisted storage, keyed by the
 * connection's current server id, and falls back to host and port. Row subtitles come from view
 * model flows and from a language tag read once. Tab reselect events are narrowed to the Settings
 * tab before they reach the page. Settings are never written here; each change happens on the
 * sub-page a row opens.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Polyline
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material.icons.rounded.SettingsBackupRestore
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.navigation.SettingsRoute
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.storage.ServerStorage
import sh.hnet.comfychair.ui.components.settings.SettingsGroup
import sh.hnet.comfychair.ui.components.settings.SettingsNavigationRow
import sh.hnet.comfychair.ui.components.settings.SettingsPage
import sh.hnet.comfychair.ui.navigation.LocalTabReselects
import sh.hnet.comfychair.ui.screens.settings.appLanguages
import sh.hnet.comfychair.ui.screens.settings.currentLanguageTag
import sh.hnet.comfychair.ui.screens.settings.edgeRouters
import sh.hnet.comfychair.viewmodel.SettingsViewModel

/**
 * Settings landing screen: navigation rows grouped into Server / App / Data
 * sections plus a trailing About group. Several rows show the current state
 * of their sub-page as subtitle. The page subtitle names the connected
 * server (or its host address).
 *
 * Every tap delegates to [onOpenPage]; this composable only reads state.
 */
@Composable
fun SettingsRootScreen(
    viewModel: SettingsViewModel,
    onOpenPage: (SettingsRoute) -> Unit,
) {
    // The context is captured for the server storage lookup and the language tag lookup below.
    val context = LocalContext.current
    // Connected server is resolved once from the persisted server list.
    val serverName = remember {
        // The result is null when there is no current server id or the stored list has no entry
        // for it. Because remember has no keys, a server switch is not picked up until this
        // composable leaves and re-enters composition.
        ConnectionManager.currentServerId?.let { ServerStorage(context).getServer(it)?.name }
    }
    val hostAddress = ConnectionManager.hostname
        .takeIf { it.isNotEmpty() }
        ?.let { "$it:${ConnectionManager.port}" }
    // Each collectAsState call reads the flow's current value and recomposes this screen when a
    // new value is emitted.
    val mediaStorageMode by viewModel.mediaStorageMode.collectAsState()
    val debugLoggingEnabled by viewModel.isDebugLoggingEnabled.collectAsState()
    val edgeRouterId by viewModel.edgeRouterId.collectAsState()
    // This is computed once per composition entry, so a language change made on its sub-page is
    // reflected here only after the screen is recreated.
    val currentLanguageTag = remember { currentLanguageTag(context) }
    // Reselections of the Settings tab are forwarded to the page.
    val tabReselects = LocalTabReselects.current
    // The key is the tab flow, so a new flow supplied through the CompositionLocal rebuilds the
    // filter. Mapping to Unit drops the route, because the page only needs to know that a reselect
    // happened.
    val settingsReselects = remember(tabReselects) {
        tabReselects.filter { it == MainRoute.Settings }.map { Unit }
    }

    // When both the server name and the host address are null, the subtitle argument is null.
    SettingsPage(
        title = stringResource(R.string.action_settings),
        reselects = settingsReselects,
        subtitle = (serverName ?: hostAddress)?.let {
            // The stored server name is preferred over the raw address in the connected-to label.
            stringResource(R.string.label_settings_connected_to, it)
        },
    ) {
        // Each group supplies the shapes for its rows, and every row forwards them unchanged to
        // its navigation row.
        SettingsGroup(
            title = stringResource(R.string.title_settings_group_server),
        ) {
            // The title shows the stored server name when one is known and the generic server
            // label otherwise. The subtitle may be null when no hostname is set.
            row { shapes ->
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.Storage,
                    title = serverName ?: stringResource(R.string.nav_server_settings),
                    subtitle = hostAddress,
                    onClick = { onOpenPage(SettingsRoute.Server) },
                )
            }
            row { shapes ->
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.AccountTree,
                    title = stringResource(R.string.nav_workflows_settings),
                    onClick = { onOpenPage(SettingsRoute.Workflows) },
                )
            }
        }

        // The rows in this group open app-wide preference pages.
        SettingsGroup(
            title = stringResource(R.string.title_settings_group_app),
        ) {
            row { shapes ->
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.Wifi,
                    title = stringResource(R.string.title_settings_connection),
                    subtitle = stringResource(R.string.desc_settings_connection),
                    onClick = { onOpenPage(SettingsRoute.Connection) },
                )
            }
            row { shapes ->
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.AutoAwesome,
                    title = stringResource(R.string.title_settings_generation),
                    subtitle = stringResource(R.string.desc_settings_generation_row),
                    onClick = { onOpenPage(SettingsRoute.Generation) },
                )
            }
            // This when has no else branch, so it must cover every MediaStorageMode value; adding
            // a mode means adding a label here or the code will not compile.
            row { shapes ->
                val modeLabel = when (mediaStorageMode) {
                    MediaStorageMode.MEMORY_ONLY -> R.string.label_media_storage_memory_only
                    MediaStorageMode.MEMORY_PERSISTED -> R.string.label_media_storage_memory_persisted
                    MediaStorageMode.DEVICE -> R.string.label_media_storage_device
                }
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.Shield,
                    title = stringResource(R.string.title_settings_media_privacy),
                    subtitle = stringResource(modeLabel),
                    onClick = { onOpenPage(SettingsRoute.MediaPrivacy) },
                )
            }
            // When the stored tag matches no entry, the first language in the list is shown.
            // first() throws if appLanguages is empty.
            row { shapes ->
                val currentLanguage = appLanguages.find { it.localeTag == currentLanguageTag }
                    ?: appLanguages.first()
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.Translate,
                    title = stringResource(R.string.title_settings_language_page),
                    subtitle = stringResource(currentLanguage.nameRes),
                    onClick = { onOpenPage(SettingsRoute.Language) },
                )
            }
            // Each edgeRouters entry pairs an id with a string resource. An id with no match
            // leaves the subtitle null instead of failing.
            row { shapes ->
                val router = edgeRouters.find { it.first == edgeRouterId }
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.Polyline,
                    title = stringResource(R.string.title_settings_workflow_editor),
                    subtitle = router?.let { stringResource(it.second) },
                    onClick = { onOpenPage(SettingsRoute.WorkflowEditor) },
                )
            }
        }

        // The rows in this group open data and maintenance pages.
        SettingsGroup(
            title = stringResource(R.string.title_settings_group_data),
        ) {
            row { shapes ->
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.SettingsBackupRestore,
                    title = stringResource(R.string.title_backup_restore),
                    onClick = { onOpenPage(SettingsRoute.Backup) },
                )
            }
            row { shapes ->
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.DeleteSweep,
                    title = stringResource(R.string.title_settings_cache_page),
                    onClick = { onOpenPage(SettingsRoute.Cache) },
                )
            }
            // The subtitle mirrors the debug logging flag, so it flips between enabled and
            // disabled as soon as the flag's flow emits.
            row { shapes ->
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.BugReport,
                    title = stringResource(R.string.title_settings_debug_log),
                    subtitle = stringResource(
                        if (debugLoggingEnabled) R.string.state_enabled else R.string.state_disabled,
                    ),
                    onClick = { onOpenPage(SettingsRoute.DebugLog) },
                )
            }
            row { shapes ->
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.RestartAlt,
                    title = stringResource(R.string.title_settings_reset),
                    onClick = { onOpenPage(SettingsRoute.Reset) },
                )
            }
        }

        // This group is created without a title, so the About row stands apart from the titled
        // sections above it.
        SettingsGroup {
            row { shapes ->
                SettingsNavigationRow(
                    shapes = shapes,
                    icon = Icons.Rounded.Info,
                    title = stringResource(R.string.nav_about_settings),
                    onClick = { onOpenPage(SettingsRoute.About) },
                )
            }
        }
    }
}
