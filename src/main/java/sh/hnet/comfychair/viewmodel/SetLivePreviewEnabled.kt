/*
 * Saves the live-preview flag to AppSettings first, then copies it into the view model's state for
 * observers.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import sh.hnet.comfychair.storage.AppSettings

internal suspend fun setLivePreviewEnabled(context: Context, enabled: Boolean, model: SettingsViewModel) {
    AppSettings.setLivePreviewEnabled(context, enabled)
    model._isLivePreviewEnabled.value = enabled
}
