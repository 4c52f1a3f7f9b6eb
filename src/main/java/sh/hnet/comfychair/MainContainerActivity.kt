/*
 * Hosts the connected session's screens. On create it checks that a session exists, initialises
 * the workflow and media stores, picks the start screen from offline mode, and mounts the
 * navigation host with every screen's view model. The connection alert dialog sits over the
 * screens, and its actions reconnect, switch to the offline cache, or end the session. Settings
 * events arrive through a coroutine collecting the settings view model's flow; most fan out to the
 * five generation screens, while a saved-state change is only flagged and applied when settings
 * are left. Ending the session always calls ConnectionManager before finishing.
 */
package sh.hnet.comfychair

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.cache.MediaStateHolder
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.navigation.MainRoute
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.ui.components.ConnectionAlertDialog
import sh.hnet.comfychair.ui.components.SharedVideoPlayer
import sh.hnet.comfychair.ui.navigation.MainNavHost
import sh.hnet.comfychair.ui.theme.ComfyChairTheme
import sh.hnet.comfychair.viewmodel.GalleryViewModel
import sh.hnet.comfychair.viewmodel.GenerationViewModel
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel
import sh.hnet.comfychair.viewmodel.ImageToVideoViewModel
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel
import sh.hnet.comfychair.viewmodel.SettingsEvent
import sh.hnet.comfychair.viewmodel.SettingsViewModel
import sh.hnet.comfychair.viewmodel.TextToImageViewModel
import sh.hnet.comfychair.viewmodel.TextToVideoViewModel
import sh.hnet.comfychair.viewmodel.VideoToVideoViewModel
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel

/**
 * The app's main screens for one server session, started by the login screen once connected
 * (or opened offline, on the gallery). Shows the connection alert of [ConnectionManager] over
 * them and carries out the settings events that reach beyond the settings pages.
 */
class MainContainerActivity : ComponentActivity() {
    /**
     * by viewModels() scopes each view model to this activity, so it survives configuration
     * changes and recreate() and is shared by every screen of the nav host.
     */
    private val generationViewModel: GenerationViewModel by viewModels()
    private val textToImageViewModel: TextToImageViewModel by viewModels()
    private val imageToImageViewModel: ImageToImageViewModel by viewModels()
    private val textToVideoViewModel: TextToVideoViewModel by viewModels()
    private val imageToVideoViewModel: ImageToVideoViewModel by viewModels()
    private val videoToVideoViewModel: VideoToVideoViewModel by viewModels()
    private val galleryViewModel: GalleryViewModel by viewModels()
    private val mediaViewerViewModel: MediaViewerViewModel by viewModels()
    private val settingsViewModel: SettingsViewModel by viewModels()
    private val workflowManagementViewModel: WorkflowManagementViewModel by viewModels()

    /**
     * A getter, so each use builds the list fresh; reading it creates any of the five lazily made
     * view models not yet created.
     */
    private val generationScreens
        get() = listOf(
            textToImageViewModel, imageToImageViewModel, textToVideoViewModel, imageToVideoViewModel,
            videoToVideoViewModel,
        )

    /** Set by a settings change to the screens' saved state; they reload it when settings are left. */
    private var savedStateChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A process restored without its session has nothing to show: back to the login screen.
        if (ConnectionManager.currentServerId == null) {
            // The return stops the rest of onCreate from touching session state or setting content
            // while the activity finishes.
            returnToLogin()
            return
        }
        WorkflowManager.ensureInitialized(applicationContext)
        MediaCache.initialize(applicationContext)
        // A configuration change keeps the session's media as they are; only a new session
        // (a fresh start here, or going offline) prepares them from the storage mode.
        if (savedInstanceState == null) MediaStateHolder.startSession(applicationContext)
        // Called on every create, not only the first, so recreate() after going offline reloads
        // the settings too.
        settingsViewModel.reloadAppSettings(applicationContext)
        // Collected in lifecycleScope, so events are handled whenever the activity exists, even
        // while it is stopped. The collector is cancelled on destroy and started again by the next
        // create.
        lifecycleScope.launch { settingsViewModel.events.collect(::onSettingsEvent) }

        // Offline, only what is on the device can be shown.
        val startDestination =
            if (AppSettings.isOfflineMode(this)) MainRoute.Gallery.route else MainRoute.TextToImage.route
        setContent {
            ComfyChairTheme {
                // onLeftSettings clears the flag after reloading, so leaving settings twice after
                // one change reloads the screens only once.
                MainNavHost(
                    generationViewModel = generationViewModel,
                    textToImageViewModel = textToImageViewModel,
                    imageToImageViewModel = imageToImageViewModel,
                    textToVideoViewModel = textToVideoViewModel,
                    imageToVideoViewModel = imageToVideoViewModel,
                    videoToVideoViewModel = videoToVideoViewModel,
                    galleryViewModel = galleryViewModel,
                    mediaViewerViewModel = mediaViewerViewModel,
                    settingsViewModel = settingsViewModel,
                    workflowManagementViewModel = workflowManagementViewModel,
                    onLogout = ::logout,
                    onLeftSettings = {
                        if (savedStateChanged) generationScreens.forEach { it.reloadSavedState() }
                        savedStateChanged = false
                    },
                    startDestination = startDestination,
                )

                // A null alert shows no dialog; onDismiss clears the alert in ConnectionManager,
                // and the dialog disappears on the next recomposition.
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

    private fun onSettingsEvent(event: SettingsEvent) {
        when (event) {
            // A restore that changed the servers ended the session.
            SettingsEvent.NavigateToLogin -> returnToLogin()
            // Restoring the defaults left offline mode: the app starts again at the login screen.
            SettingsEvent.RestartNeeded -> {
                // Disconnects before starting the new task, which clears this one, so no session
                // carries over into the fresh login screen.
                ConnectionManager.disconnect()
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            }
            // Each of the five generation screens is told, so none keeps showing media that was
            // cleared or that is held in the old storage.
            SettingsEvent.MediaCleared -> generationScreens.forEach { it.clearShownMedia() }
            SettingsEvent.MediaStorageChanged -> generationScreens.forEach { it.onMediaStorageChanged() }
            // Only recorded here; the reload waits for onLeftSettings, so the screens aren't
            // reloaded while settings are still being changed.
            SettingsEvent.SavedStateChanged -> savedStateChanged = true
            // Toasts and the restore question are the settings pages' own (SettingsEventsHost).
            is SettingsEvent.ShowToast, is SettingsEvent.ShowRestoreDialog -> Unit
        }
    }

    /**
     * isFinishing separates a real end from a configuration change, in which the player must
     * survive for the recreated activity.
     */
    override fun onDestroy() {
        // The session is over: the shared video player is built anew by the next one.
        if (isFinishing) SharedVideoPlayer.release()
        super.onDestroy()
    }

    /** Opens the session's server from its offline cache and restarts the main screens on the gallery. */
    private fun goOffline() {
        // Without a current session there is nothing to load, so the dialog action does nothing.
        val serverId = ConnectionManager.currentServerId ?: return
        // Set before loading, so the recreated activity reads offline mode and starts on the
        // gallery.
        AppSettings.setOfflineMode(applicationContext, true)
        lifecycleScope.launch {
            if (ConnectionManager.loadFromOfflineCache(applicationContext, serverId)) {
                // Needed here because recreate() passes a saved state, and onCreate only starts a
                // session when savedInstanceState is null.
                MediaStateHolder.startSession(applicationContext)
                // Rebuilds the activity and its nav host; the view models are kept, since the
                // ViewModelStore survives recreate().
                recreate()
            } else {
                returnToLogin()
            }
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
        finish()
    }
}
