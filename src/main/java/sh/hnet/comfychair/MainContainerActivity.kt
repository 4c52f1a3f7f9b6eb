package sh.hnet.comfychair

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.ui.components.ConnectionAlertDialog
import sh.hnet.comfychair.ui.theme.ComfyChairTheme

/**
 * The app's main screens for one server session, started by the login screen once connected
 * (or opened offline). Shows the connection alert of [ConnectionManager] over them.
 */
class MainContainerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A process restored without its session has nothing to show: back to the login screen.
        if (ConnectionManager.currentServerId == null) {
            returnToLogin()
            return
        }
        WorkflowManager.ensureInitialized(applicationContext)
        MediaCache.initialize(applicationContext)
        MediaStateHolder.startSession(applicationContext)

        setContent {
            ComfyChairTheme {
                Surface(modifier = Modifier.fillMaxSize()) {}

                val alert by ConnectionManager.connectionAlert.collectAsState()
                val isReconnecting by ConnectionManager.isReconnecting.collectAsState()
                alert?.let {
                    ConnectionAlertDialog(
                        failureType = it.failure,
                        hasOfflineCache = it.hasOfflineCache,
                        isReconnecting = isReconnecting,
                        onReconnect = { ConnectionManager.retryConnection(applicationContext) },
                        onGoOffline = ::goOffline,
                        onReturnToLogin = ::returnToLogin,
                        onDismiss = ConnectionManager::clearConnectionAlert
                    )
                }
            }
        }
    }

    /** Opens the session's server from its offline cache and restarts the main screens. */
    private fun goOffline() {
        val serverId = ConnectionManager.currentServerId ?: return
        AppSettings.setOfflineMode(applicationContext, true)
        lifecycleScope.launch {
            if (ConnectionManager.loadFromOfflineCache(applicationContext, serverId)) recreate() else returnToLogin()
        }
    }

    /** Ends the session and returns to the login screen, which started this activity. */
    private fun returnToLogin() {
        ConnectionManager.disconnect()
        finish()
    }

    /** Logging out: as [returnToLogin], and the login screen doesn't connect again by itself. */
    private fun logout() {
        ConnectionManager.logout()
        returnToLogin()
    }
}
