/*
 * Resets the app to defaults. Media storage switches to memory only. On the IO dispatcher it then
 * clears app settings, workflow values, the screen preference files, option sections, user
 * workflows and prompt presets. The view model then reloads and emits a success toast and a
 * saved-state event, plus a restart request if offline mode had been on. Last, the per-app
 * language is reset.
 */
package sh.hnet.comfychair.viewmodel

import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.MediaStorageMode
import sh.hnet.comfychair.storage.PromptPresetStorage
import sh.hnet.comfychair.storage.WorkflowValuesStorage
import sh.hnet.comfychair.ui.components.config.OptionsSectionPrefs

internal suspend fun restoreDefaults(context: Context, model: SettingsViewModel) {
    // Read before the settings are cleared below.
    val needsRestart = AppSettings.isOfflineMode(context)

    // The storage-changed event is sent only when applyMediaStorageMode returns true.
    if (model.applyMediaStorageMode(context, MediaStorageMode.MEMORY_ONLY)) {
        model._events.emit(SettingsEvent.MediaStorageChanged)
    }

    // All the clearing runs together off the main thread, so the synchronous commit calls below do
    // not block the UI.
    withContext(Dispatchers.IO) {
        AppSettings.clearAll(context)
        WorkflowValuesStorage(context).clearAll()
        val screenPrefs = listOf(
            "TextToImageFragmentPrefs",
            "ImageToImageFragmentPrefs",
            "TextToVideoFragmentPrefs",
            "ImageToVideoFragmentPrefs",
            "VideoToVideoFragmentPrefs",
        )
        // commit writes each file synchronously, so every screen file is empty before the
        // workflows are reloaded below.
        for (name in screenPrefs) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
                .edit().clear().commit()
        }
        OptionsSectionPrefs.clearAll(context)
        // Reload workflows from the cleared storage before removing user workflows.
        WorkflowManager.ensureInitialized(context)
        WorkflowManager.reloadWorkflows()
        WorkflowManager.clearAllUserWorkflows()
        PromptPresetStorage(context).clearAll()
    }

    model.reloadAppSettings(context)
    model._events.emit(SettingsEvent.ShowToast(R.string.msg_defaults_restored_success))
    model._events.emit(SettingsEvent.SavedStateChanged)
    // The offline-mode value read at the start is used here, because AppSettings has been cleared
    // by now.
    if (needsRestart) {
        model._events.emit(SettingsEvent.RestartNeeded)
    }

    // Reset the per-app language so it follows the system again.
    val localeManager = context.getSystemService(LocaleManager::class.java) ?: return
    // The locale is written only when an app-specific language is set.
    if (!localeManager.applicationLocales.isEmpty) {
        localeManager.applicationLocales = LocaleList.getEmptyLocaleList()
    }
}
