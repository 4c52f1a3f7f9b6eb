/*
 * Returned to a Compose DisposableEffect so the settings view model's resource auto-refresh stops
 * when the effect leaves composition or restarts.
 */
package sh.hnet.comfychair.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import sh.hnet.comfychair.viewmodel.SettingsViewModel

class ServerSettingsDisposable(private val viewModel: SettingsViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Stop auto-refresh when leaving server settings
        viewModel.stopResourceAutoRefresh()
    }
}
