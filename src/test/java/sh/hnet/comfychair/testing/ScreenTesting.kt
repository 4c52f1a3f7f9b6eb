package sh.hnet.comfychair.testing

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import org.robolectric.shadows.ShadowLooper
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.connection.WebSocketState

/** Waits for [condition], running what the main looper was handed meanwhile (server answers, file work). */
fun ComposeTestRule.waitWithLooper(timeoutMs: Long, condition: () -> Boolean) = waitUntil(timeoutMs) {
    ShadowLooper.idleMainLooper()
    condition()
}

/** Connects the app to [stub] and waits until its models are loaded and its WebSocket is open. */
fun ComposeTestRule.connectTo(context: Context, stub: StubServer) {
    StandInGraph.connect(context, stub)
    waitWithLooper(20_000) {
        ConnectionManager.modelCache.value.isLoaded && ConnectionManager.webSocketState.value is WebSocketState.Connected
    }
}

/** The view models' factory keeps the first Application it saw in this JVM, while each test has its own: forgets it. */
fun forgetViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
