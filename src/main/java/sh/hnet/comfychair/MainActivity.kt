/*
 * Entry activity that installs the splash screen, runs preference and share-file housekeeping on a
 * background coroutine, then builds the Compose UI. The UI shows either the welcome wizard or the
 * login screen, chosen by a saved flag, and lays a bottom-aligned snackbar host over both.
 * ErrorSnackbars and that host share one SnackbarHostState.
 */
package sh.hnet.comfychair

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sh.hnet.comfychair.cache.InMemoryVideo
import sh.hnet.comfychair.storage.PreferencesMaintenance
import sh.hnet.comfychair.ui.components.ErrorSnackbars
import sh.hnet.comfychair.ui.components.WhatsNew
import sh.hnet.comfychair.ui.screens.FirstRun
import sh.hnet.comfychair.ui.screens.LoginScreen
import sh.hnet.comfychair.ui.screens.WelcomeWizard
import sh.hnet.comfychair.ui.theme.ComfyChairTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs installSplashScreen before super.onCreate, so the splash
        // theme is in place before the first frame.
        installSplashScreen()
        // Draw our content behind the system bars. Compose handles insets via the
        // various `*Padding()` modifiers below.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Runs on the main thread on every onCreate, including recreation after a configuration
        // change, before any UI is set.
        WhatsNew.recordStart(this)
        // Preferences housekeeping, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            // Tied to lifecycleScope, so the job is cancelled if the activity is destroyed before
            // both steps finish. The UI is built without waiting for it.
            PreferencesMaintenance.performMaintenance(applicationContext)
            // Remove leftover share files.
            InMemoryVideo.deleteShareFiles(applicationContext)
        }
        setContent {
            ComfyChairTheme {
                // FirstRun.isNeeded is read only on the first composition. rememberSaveable keeps
                // the flag across recreation, so after onFinished the login screen stays up
                // through rotation.
                var showWizard by rememberSaveable {
                    mutableStateOf(FirstRun.isNeeded(applicationContext))
                }
                Surface(modifier = Modifier.fillMaxSize()) {
                    if (showWizard) {
                        WelcomeWizard(onFinished = { showWizard = false })
                    } else {
                        LoginScreen()
                    }
                }

                // Error snackbars shown at the bottom of the activity, above
                // the other content.
                // navigationBarsPadding keeps it clear of the gesture pill;
                // imePadding lifts it above the keyboard when one is open.
                val snackbarHostState = remember { SnackbarHostState() }
                // Receives the same state object as the SnackbarHost below, which ties the errors
                // it posts to that visible host.
                ErrorSnackbars(hostState = snackbarHostState)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .navigationBarsPadding()
                        .imePadding(),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    SnackbarHost(snackbarHostState, snackbar = ComposableSingletonsMainActivity.snackbarContent)
                }
            }
        }
    }
}
