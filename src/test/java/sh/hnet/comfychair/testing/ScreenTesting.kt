/*
 * Helpers for Compose UI tests under Robolectric: waiting while the main looper is drained,
 * connecting to a StubServer, resetting a cached view model factory, and wrapping screens in the
 * composition locals that the navigation host would supply. Waits poll a condition instead of
 * sleeping, and each poll first runs the main looper's pending work, because answers from the
 * connection are handled there.
 */
package sh.hnet.comfychair.testing

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadows.ShadowLooper
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.connection.WebSocketState
import sh.hnet.comfychair.ui.components.LocalAppSnackbarHostState
import sh.hnet.comfychair.ui.components.LocalMediaOrigins
import sh.hnet.comfychair.ui.components.LocalMediaViewer
import sh.hnet.comfychair.ui.components.MediaOrigins
import sh.hnet.comfychair.ui.components.MediaViewerOpener
import sh.hnet.comfychair.viewmodel.MediaViewerViewModel

/** Waits for [condition], running what the main looper was handed meanwhile (server answers, file work). */
fun ComposeTestRule.waitWithLooper(timeoutMs: Long, condition: () -> Boolean) = waitUntil(timeoutMs) {
    // Robolectric's main looper is paused, so without idling the posted work would never run and
    // the condition could stay false until waitUntil times out.
    ShadowLooper.idleMainLooper()
    condition()
}

/** Connects the app to [stub] and waits until its models are loaded and its WebSocket is open. */
fun ComposeTestRule.connectTo(context: Context, stub: StubServer) {
    StandInGraph.connect(context, stub)
    // Both the loaded model cache and the open WebSocket are required, since either one can come
    // first.
    waitWithLooper(20_000) {
        ConnectionManager.modelCache.value.isLoaded && ConnectionManager.webSocketState.value is WebSocketState.Connected
    }
}

/** The view models' factory keeps the first Application it saw in this JVM, while each test has its own: forgets it. */
fun forgetViewModelFactory() {
    // Setting the static _instance field to null makes the factory create a new instance for the
    // current Application the next time it is used.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** [content] with the locals that the app's navigation host provides around its screens. */
@Composable
fun NavHostLocals(
    viewer: MediaViewerViewModel,
    snackbar: SnackbarHostState = remember { SnackbarHostState() },
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one opener and one MediaOrigins across recompositions, so screens do not
    // receive new ones on every recomposition.
    CompositionLocalProvider(
        LocalMediaViewer provides remember { MediaViewerOpener(context, viewer) },
        LocalMediaOrigins provides remember { MediaOrigins() },
        LocalAppSnackbarHostState provides snackbar,
        content = content,
    )
}
