/*
 * Closed set of settings-screen events, so a when over SettingsEvent can cover every case without
 * an else branch.
 */
package sh.hnet.comfychair.viewmodel

import android.net.Uri

/**
 * Events emitted for the settings screen.
 */
sealed class SettingsEvent {
    data object NavigateToLogin : SettingsEvent()
    data object RestartNeeded : SettingsEvent()
    /**
     * Holds a resource id, not the message text itself.
     */
    data class ShowToast(val messageResId: Int) : SettingsEvent()
    data object MediaCleared : SettingsEvent()
    data object MediaStorageChanged : SettingsEvent()
    data class ShowRestoreDialog(val uri: Uri) : SettingsEvent()
    data object SavedStateChanged : SettingsEvent()
}
