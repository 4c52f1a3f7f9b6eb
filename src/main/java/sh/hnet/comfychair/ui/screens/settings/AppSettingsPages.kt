/*
 * Settings screens for connection, generation, language, media privacy and the workflow editor,
 * each built from SettingsPage, SettingsGroup and row slots. The view model pages collect its
 * state flows with collectAsState and send every change back through a view model setter that
 * takes the current Context, so the rows show whatever the flows emit next rather than local
 * copies. The language page skips the view model: it writes per-app locales to the platform
 * LocaleManager and reads them back through currentLanguageTag. The media privacy page puts a
 * confirmation dialog before switching to memory-only storage while stored media exists.
 */
package sh.hnet.comfychair.ui.screens.settings

import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import sh.hnet.comfychair.R
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.ui.components.settings.ConfirmDestructiveDialog
import sh.hnet.comfychair.ui.components.settings.SettingsDescription
import sh.hnet.comfychair.ui.components.settings.SettingsGroup
import sh.hnet.comfychair.ui.components.settings.SettingsPage
import sh.hnet.comfychair.ui.components.settings.SettingsRadioRow
import sh.hnet.comfychair.ui.components.settings.SettingsSwitchRow
import sh.hnet.comfychair.viewmodel.SettingsViewModel

/** App languages offered on the language page; an empty tag means the system default. */
val appLanguages = listOf(
    LanguageOption("", R.string.language_system_default),
    LanguageOption("de", R.string.language_name_de),
    LanguageOption("en", R.string.language_name_en),
    LanguageOption("es", R.string.language_name_es),
    LanguageOption("fr", R.string.language_name_fr),
    LanguageOption("pl", R.string.language_name_pl),
    LanguageOption("zh", R.string.language_name_zh),
)

/** Edge router ids and their display names, offered by the workflow editor. */
val edgeRouters = listOf(
    "hermite" to R.string.option_edge_router_hermite,
    "bezier" to R.string.option_edge_router_bezier,
)

/**
 * Shows auto-connect and offline-mode switches, where offline mode depends on the media storage
 * mode collected from the same view model.
 */
@Composable
fun ConnectionSettingsPage(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val autoConnect by viewModel.isAutoConnectEnabled.collectAsState()
    val offlineMode by viewModel.isOfflineMode.collectAsState()
    val mediaStorageMode by viewModel.mediaStorageMode.collectAsState()
    // Recomputed on each recomposition, so the offline switch turns on or off as soon as the
    // storage mode flow changes, for example after a choice on the media privacy page.
    val deviceStorageActive = mediaStorageMode == MediaStorageMode.DEVICE

    SettingsPage(
        title = stringResource(R.string.title_settings_connection),
        onNavigateBack = onNavigateBack,
    ) {
        SettingsGroup {
            row { shapes ->
                SettingsSwitchRow(
                    shapes = shapes,
                    title = stringResource(R.string.label_auto_connect),
                    checked = autoConnect,
                    onCheckedChange = { viewModel.setAutoConnectEnabled(context, it) },
                    description = stringResource(R.string.desc_auto_connect),
                )
            }
            // Unless storage is DEVICE, this switch is disabled and its description explains the
            // disk cache requirement, but it still shows the stored offlineMode value as checked
            // or not.
            row { shapes ->
                SettingsSwitchRow(
                    shapes = shapes,
                    title = stringResource(R.string.label_offline_mode),
                    checked = offlineMode,
                    onCheckedChange = { viewModel.setOfflineMode(context, it) },
                    description = stringResource(
                        if (deviceStorageActive) R.string.desc_offline_mode
                        else R.string.msg_offline_mode_requires_disk_cache
                    ),
                    enabled = deviceStorageActive,
                )
            }
        }
    }
}

/**
 * Two independent switches, each bound one-to-one to a view model flow and its setter.
 */
@Composable
fun GenerationSettingsPage(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val livePreview by viewModel.isLivePreviewEnabled.collectAsState()
    val promptSpellCheck by viewModel.isPromptSpellCheckEnabled.collectAsState()

    SettingsPage(
        title = stringResource(R.string.title_settings_generation),
        onNavigateBack = onNavigateBack,
    ) {
        SettingsGroup {
            row { shapes ->
                SettingsSwitchRow(
                    shapes = shapes,
                    title = stringResource(R.string.label_live_preview),
                    checked = livePreview,
                    onCheckedChange = { viewModel.setLivePreviewEnabled(context, it) },
                    description = stringResource(R.string.desc_live_preview),
                )
            }
            row { shapes ->
                SettingsSwitchRow(
                    shapes = shapes,
                    title = stringResource(R.string.label_prompt_spell_check),
                    checked = promptSpellCheck,
                    onCheckedChange = { viewModel.setPromptSpellCheckEnabled(context, it) },
                    description = stringResource(R.string.desc_prompt_spell_check),
                )
            }
        }
    }
}

/**
 * Marks the active app language with a radio row and applies a new choice through LocaleManager.
 */
@Composable
fun LanguageSettingsPage(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    // With no keys, remember reads the tag only once while this page stays in composition, so
    // selecting a row does not by itself move the radio mark.
    val currentTag = remember { currentLanguageTag(context) }

    SettingsPage(
        title = stringResource(R.string.title_settings_language_page),
        onNavigateBack = onNavigateBack,
    ) {
        SettingsGroup {
            // Rows follow the order of appLanguages, so the system default entry with the empty
            // tag comes first.
            appLanguages.forEach { language ->
                row { shapes ->
                    SettingsRadioRow(
                        shapes = shapes,
                        title = stringResource(language.nameRes),
                        selected = language.localeTag == currentTag,
                        onSelect = {
                            if (language.localeTag != currentTag) {
                                // Nothing is written when the row is already the current language.
                                // If getSystemService returns null, the safe call skips the
                                // assignment and the tap has no effect.
                                context.getSystemService(LocaleManager::class.java)
                                    ?.applicationLocales =
                                    if (language.localeTag.isEmpty()) {
                                        // An empty list clears the app override, which
                                        // currentLanguageTag reports as "", matching the system
                                        // default entry.
                                        LocaleList.getEmptyLocaleList()
                                    } else {
                                        // A single tag such as "fr" gives a one-entry list.
                                        LocaleList.forLanguageTags(language.localeTag)
                                    }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Radio choice among the three MediaStorageMode values, where only the memory-only choice can need
 * confirmation first.
 */
@Composable
fun MediaPrivacySettingsPage(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val mediaStorageMode by viewModel.mediaStorageMode.collectAsState()
    // Controls whether the confirmation dialog is shown, and stays true until the dialog is
    // dismissed.
    var showMemoryOnlyConfirm by remember { mutableStateOf(false) }
    SettingsPage(
        title = stringResource(R.string.title_settings_media_privacy),
        onNavigateBack = onNavigateBack,
    ) {
        SettingsDescription(stringResource(R.string.desc_settings_cache))
        SettingsGroup {
            row { shapes ->
                SettingsRadioRow(
                    shapes = shapes,
                    title = stringResource(R.string.label_media_storage_memory_only),
                    description = stringResource(R.string.desc_media_storage_memory_only),
                    selected = mediaStorageMode == MediaStorageMode.MEMORY_ONLY,
                    onSelect = {
                        if (mediaStorageMode != MediaStorageMode.MEMORY_ONLY) {
                            // When stored media exists, the change waits for the dialog's
                            // onConfirm. With nothing stored, the mode changes at once.
                            if (viewModel.hasStoredMedia(context)) {
                                showMemoryOnlyConfirm = true
                            } else {
                                viewModel.setMediaStorageMode(
                                    context,
                                    MediaStorageMode.MEMORY_ONLY,
                                )
                            }
                        }
                    },
                )
            }
            // Applied immediately with no confirmation, and the setter is called again even when
            // this mode is already selected.
            row { shapes ->
                SettingsRadioRow(
                    shapes = shapes,
                    title = stringResource(R.string.label_media_storage_memory_persisted),
                    description = stringResource(R.string.desc_media_storage_memory_persisted),
                    selected = mediaStorageMode == MediaStorageMode.MEMORY_PERSISTED,
                    onSelect = {
                        viewModel.setMediaStorageMode(
                            context,
                            MediaStorageMode.MEMORY_PERSISTED,
                        )
                    },
                )
            }
            // Like the row above, this calls the setter directly on every selection.
            row { shapes ->
                SettingsRadioRow(
                    shapes = shapes,
                    title = stringResource(R.string.label_media_storage_device),
                    description = stringResource(R.string.desc_media_storage_device),
                    selected = mediaStorageMode == MediaStorageMode.DEVICE,
                    onSelect = {
                        viewModel.setMediaStorageMode(context, MediaStorageMode.DEVICE)
                    },
                )
            }
        }
    }

    // Placed outside the SettingsPage content so it depends only on the flag, whatever the page
    // content shows.
    if (showMemoryOnlyConfirm) {
        ConfirmDestructiveDialog(
            title = stringResource(R.string.title_media_storage_memory_only_confirm),
            message = stringResource(R.string.msg_media_storage_memory_only_confirm),
            confirmText = stringResource(R.string.button_delete),
            onConfirm = {
                viewModel.setMediaStorageMode(context, MediaStorageMode.MEMORY_ONLY)
            },
            onDismiss = { showMemoryOnlyConfirm = false },
            icon = Icons.Rounded.Memory,
        )
    }
}

/** Returns the language of the first app locale, or "" when following the system. */
fun currentLanguageTag(context: Context): String {
    // A missing LocaleManager is treated the same as following the system.
    val locales = context.getSystemService(LocaleManager::class.java)?.applicationLocales ?: return ""
    // An empty list means no app-specific locale is set.
    if (locales.isEmpty()) return ""
    // Only the language subtag is kept, so a list starting with de-AT gives "de" and matches the
    // "de" entry in appLanguages.
    return locales.get(0)?.language ?: ""
}

/**
 * Radio list of edge routers under an edge-style heading, with the choice stored through the view
 * model.
 */
@Composable
fun WorkflowEditorSettingsPage(
    viewModel: SettingsViewModel,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val edgeRouterId by viewModel.edgeRouterId.collectAsState()

    SettingsPage(
        title = stringResource(R.string.title_settings_workflow_editor),
        onNavigateBack = onNavigateBack,
    ) {
        SettingsGroup(stringResource(R.string.label_edge_style)) {
            // Each pair is split into router id and name resource. If the collected edgeRouterId
            // matches no id in edgeRouters, no row shows as selected.
            edgeRouters.forEach { (id, nameRes) ->
                row { shapes ->
                    SettingsRadioRow(
                        shapes = shapes,
                        title = stringResource(nameRes),
                        selected = id == edgeRouterId,
                        onSelect = { viewModel.setEdgeRouterId(context, id) },
                    )
                }
            }
        }
    }
}
