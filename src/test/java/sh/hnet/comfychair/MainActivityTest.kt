/*
 * Drives the login activity under Robolectric against a local StubServer. Servers are stored
 * directly or through the form, then Connect is tapped. The main-container intent that the login
 * screen starts is caught and launched by hand, since Robolectric records started activities
 * without running them. Each test registers its stubs and scenarios so that stop can close them.
 * Two @Before steps clear what earlier tests in the same process leave behind: pending error
 * messages and the cached view-model factory.
 */
package sh.hnet.comfychair

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertTrue
import sh.hnet.comfychair.cache.MediaCache
import sh.hnet.comfychair.connection.WebSocketState
import sh.hnet.comfychair.storage.MediaStorageMode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.model.AuthType
import sh.hnet.comfychair.model.Server
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.CredentialStorage
import sh.hnet.comfychair.storage.ServerStorage
import sh.hnet.comfychair.testing.AndroidKeyStoreStandIn
import sh.hnet.comfychair.testing.StandInGraph
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.testing.forgetViewModelFactory
import sh.hnet.comfychair.util.AppErrors

/** The start: the login screen and its server form, connecting to the ComfyUI stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MainActivityTest {
    /**
     * An empty rule, since each test launches its own activities through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every stub a test starts, closed in stop.
     */
    private val stubs = mutableListOf<StubServer>()

    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Both are nullable because a test may never launch one of them; stop closes whichever were
     * opened.
     */
    private var container: ActivityScenario<MainContainerActivity>? = null

    /** Errors that earlier tests left unshown would queue before this test's snackbars. */
    @Before
    fun dropEarlierErrors() = runBlocking {
        // Each pass consumes one queued error; the loop ends once none arrives within 100 ms.
        while (withTimeoutOrNull(100) { AppErrors.errors.first() } != null) Unit
    }

    @Before
    fun forgetEarlierApplication() = forgetViewModelFactory()

    @After
    fun stop() {
        // The main container is closed before the login screen, and the connection is dropped
        // before the stubs it talks to are closed.
        container?.close()
        scenario?.close()
        ConnectionManager.disconnect()
        stubs.forEach { it.close() }
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Records the stub so that stop closes it even when the test fails.
     */
    private fun stub(tls: Boolean = false, basicAuth: Pair<String, String>? = null) =
        StubServer(tls = tls, basicAuth = basicAuth).start().also { stubs += it }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun addServer(name: String, port: Int, authType: AuthType = AuthType.NONE, credentials: AuthCredentials = AuthCredentials.None): Server {
        AndroidKeyStoreStandIn.install()
        // Connections in these tests start from the Connect button only.
        AppSettings.setAutoConnectEnabled(context, false)
        // The server points at loopback, where the stubs listen, on the given port.
        val server = Server.create(name, "127.0.0.1", port, authType)
        ServerStorage(context).addServer(server)
        CredentialStorage(context).saveCredentials(server.id, credentials)
        return server
    }

    /**
     * Waits up to 20 s for any node whose text contains [text]; the substring match also counts
     * labels with more text around them.
     */
    private fun awaitText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches an editable field by its label, which the field exposes as part of its text.
     */
    private fun field(label: Int) = rule.onNode(hasSetTextAction() and hasText(text(label)))

    /** Taps Connect and waits for the main screens to be started. */
    private fun connectAndAwaitMain(): Intent {
        rule.onNodeWithText(text(R.string.button_connect)).performClick()
        return awaitStarted()
    }

    private fun awaitStarted(): Intent {
        var started: Intent? = null
        // nextStartedActivity takes the oldest recorded start off Robolectric's queue, so each
        // call sees a given start only once.
        rule.waitUntil(20_000) { started = shadowOf(context as Application).nextStartedActivity; started != null }
        // Fails when the login screen started anything other than the main container.
        assertEquals(MainContainerActivity::class.java.name, started!!.component!!.className)
        return started!!
    }

    /** Opens the main screens that the login screen started. */
    private fun openMain(intent: Intent) {
        // Robolectric only records the intent; launching it here runs the main screens.
        container = ActivityScenario.launch(intent)
    }

    /**
     * Restricting the match to selectable nodes keeps plain texts with the same label out of it.
     */
    private fun tab(label: Int) = rule.onNode(hasText(text(label)) and isSelectable())

    private fun count(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().size

    @Test
    fun aFirstRunShowsTheWizardWhichAddsAServerAndReachesTheLoginScreenWithItSelected() {
        launch()
        rule.onNodeWithText(text(R.string.label_welcome_add_server)).performClick()
        rule.onNodeWithText(text(R.string.button_next)).performClick()
        // The wizard's form has appeared once exactly one editable field carries the server-name
        // label.
        rule.waitUntil(5_000) { count(hasSetTextAction() and hasText(text(R.string.label_server_name))) == 1 }
        field(R.string.label_server_name).performTextInput("Stand-in")
        field(R.string.hint_hostname).performTextInput("127.0.0.1")
        rule.onNodeWithText(text(R.string.button_save)).performClick()
        // Saving returns to the login screen with the new server's row selected.
        rule.onNode(hasText("Stand-in", substring = true)).assertIsSelected()
        rule.onNodeWithText(text(R.string.button_connect)).assertExists()
    }

    @Test
    fun theServerFormRefusesAnEmptyOrTakenNameABadPortAndBasicWithoutAPassword() {
        addServer("Home", 8188)
        launch()
        rule.onNodeWithText(text(R.string.button_server_add)).performClick()
        field(R.string.hint_hostname).performTextInput("127.0.0.1")
        // 70000 lies above the highest TCP port, 65535.
        field(R.string.hint_port).performTextReplacement("70000")
        rule.onNode(hasText(text(R.string.label_auth_type))).performClick()
        rule.onNodeWithText(text(R.string.option_auth_type_basic)).performClick()
        field(R.string.label_auth_username).performTextInput("me")
        rule.onNodeWithText(text(R.string.button_save)).performClick()
        // The two required errors are the empty name and the Basic password left blank beside the
        // username.
        assertEquals(2, count(hasText(text(R.string.error_required))))
        rule.onNodeWithText(text(R.string.error_invalid_port)).assertExists()

        field(R.string.label_server_name).performTextInput("Home")
        rule.onNodeWithText(text(R.string.button_save)).performClick()
        // A second save with the name "Home" clashes with the stored server, and nothing more is
        // stored.
        rule.onNodeWithText(text(R.string.error_server_name_taken)).assertExists()
        assertEquals(1, ServerStorage(context).getServers().size)
    }

    @Test
    fun theBrowserSignInReturnsTheServersCookiesWhenDone() {
        val url = "http://127.0.0.1:8188"
        ActivityScenario.launchActivityForResult<BrowserAuthActivity>(BrowserAuthActivity.createIntent(context, url)).use {
            // The cookie is set for the page's URL before Done is tapped, so Done hands it back in
            // the "cookies" extra.
            CookieManager.getInstance().setCookie(url, "session=abc")
            rule.onNodeWithText(text(R.string.button_browser_auth_done)).performClick()
            assertEquals(Activity.RESULT_OK, it.result.resultCode)
            assertEquals("session=abc", it.result.resultData.getStringExtra("cookies"))
        }
    }

    @Test
    fun connectingOpensTheMainScreensWhoseBottomBarSwitchesBetweenThem() {
        val server = addServer("Home", stub().port)
        launch()
        openMain(connectAndAwaitMain())
        assertEquals(server.id, ConnectionManager.currentServerId)
        tab(R.string.nav_tab_image).assertIsSelected()

        tab(R.string.nav_tab_video).performClick()
        // The video tab shows a control described by the length label and the image tab shows
        // none, so the count falling back to 0 proves the switch back.
        rule.waitUntil(5_000) { count(hasContentDescription(text(R.string.label_length), substring = true)) == 1 }
        tab(R.string.nav_gallery).performClick()
        awaitText(text(R.string.msg_gallery_empty))
        tab(R.string.action_settings).performClick()
        // The settings tab names the connected server.
        awaitText(text(R.string.label_settings_connected_to, "Home"))
        tab(R.string.nav_tab_image).performClick()
        rule.waitUntil(5_000) { count(hasContentDescription(text(R.string.label_length), substring = true)) == 0 }
        tab(R.string.nav_tab_image).assertIsSelected()
    }

    @Test
    fun aStoppedServerShowsTheConnectionLostAlertWhichReconnectClosesOnceItIsBack() {
        val comfy = stub()
        addServer("Home", comfy.port)
        launch()
        openMain(connectAndAwaitMain())
        // The WebSocket is awaited first, so stopping the stub cuts a live connection.
        rule.waitUntil(20_000) { ConnectionManager.webSocketState.value is WebSocketState.Connected }
        comfy.stop()
        // The WebSocket is reopened five times (1 + 2 + 4 + 8 + 16 s) before the alert shows.
        rule.waitUntil(60_000) { count(hasText(text(R.string.title_connection_lost))) == 1 }
        // The stub is back before Reconnect is tapped, so the attempt succeeds and the alert
        // closes.
        comfy.restart()
        rule.onNodeWithText(text(R.string.action_reconnect)).performClick()
        rule.waitUntil(20_000) { count(hasText(text(R.string.title_connection_lost))) == 0 }
        assertTrue(ConnectionManager.webSocketState.value is WebSocketState.Connected)
    }

    @Test
    fun loggingOutReturnsToTheLoginScreenWhichDoesNotConnectByItself() {
        addServer("Home", stub().port)
        // Auto-connect is switched on so that the later checks show the login screen stays idle
        // despite it.
        AppSettings.setAutoConnectEnabled(context, true)
        launch()
        openMain(connectAndAwaitMain())
        tab(R.string.action_settings).performClick()
        // The settings' server row (the login screen's is a radio button).
        rule.onNode(hasText("Home", substring = true) and hasClickAction() and !isSelectable()).performClick()
        rule.onNodeWithText(text(R.string.action_logout)).performScrollTo().performClick()
        // Logging out finishes the main container; isFinishing is read on the main thread through
        // onActivity.
        rule.waitUntil(5_000) { var finishing = false; container!!.onActivity { finishing = it.isFinishing }; finishing }
        assertEquals(null, ConnectionManager.currentServerId)

        // A login screen shown anew, and again after a configuration change, stays idle.
        scenario!!.close()
        launch()
        rule.waitForIdle()
        // recreate puts the activity through a configuration change, the second case checked.
        scenario!!.recreate()
        // Past the login screen's half-second wait before auto-connecting.
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        rule.onNodeWithText(text(R.string.button_connect)).assertExists()
        // Nothing was started, so no connection led on to the main screens.
        assertEquals(null, shadowOf(context as Application).nextStartedActivity)
    }

    @Test
    fun offlineModeWithACachedServerOpensTheGalleryFromTheDevice() {
        val comfy = stub()
        addServer("Home", comfy.port)
        // DEVICE mode keeps the generated image on the device, where the offline gallery then
        // reads it.
        AppSettings.setMediaStorageMode(context, MediaStorageMode.DEVICE)
        launch()
        openMain(connectAndAwaitMain())
        // The queued prompt runs on the stub; awaitIdle reports whether it finished, and check
        // fails the test otherwise.
        comfy.queue(StandInGraph.imagePrompt("a boat"))
        check(comfy.awaitIdle())
        tab(R.string.nav_gallery).performClick()
        rule.waitUntil(20_000) { count(hasContentDescription(text(R.string.content_description_gallery_thumbnail))) == 1 }
        container!!.close()
        ConnectionManager.disconnect()
        comfy.stop()
        // With the bitmap cache emptied, the thumbnail shown later cannot come from memory.
        MediaCache.bitmapCache.clear()

        // The app started again while the server is away.
        scenario!!.close()
        launch()
        // The offline connect sits behind the connection-options button.
        rule.onNodeWithContentDescription(text(R.string.content_description_connection_options)).performClick()
        rule.onNodeWithText(text(R.string.button_connect_offline)).performClick()
        openMain(awaitStarted())
        // Offline mode opens on the gallery tab.
        tab(R.string.nav_gallery).assertIsSelected()
        rule.waitUntil(20_000) { count(hasContentDescription(text(R.string.content_description_gallery_thumbnail))) == 1 }
    }

    @Test
    fun anUntrustedCertificateIsAskedAboutTrustedAndConnects() {
        // The stub serves TLS with a certificate the app does not trust, which raises the trust
        // prompt.
        addServer("Secure", stub(tls = true).port)
        launch()
        rule.onNodeWithText(text(R.string.button_connect)).performClick()
        awaitText(text(R.string.title_certificate_untrusted))
        rule.onNodeWithText(text(R.string.button_trust_certificate)).performClick()
        var started: android.content.Intent? = null
        rule.waitUntil(20_000) { started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity; started != null }
        // After trusting, the client works over https.
        assertEquals("https", ConnectionManager.clientOrNull?.getWorkingProtocol())
    }

    @Test
    fun wrongCredentialsGiveTheAuthenticationMessage() {
        // The stub accepts only me/secret, and the stored server sends the wrong password.
        val port = stub(basicAuth = "me" to "secret").port
        addServer("Locked", port, AuthType.BASIC, AuthCredentials.Basic("me", "wrong"))
        launch()
        rule.onNodeWithText(text(R.string.button_connect)).performClick()
        awaitText(text(R.string.error_auth_unauthorized))
        // The snackbar's View opens the details: the message, and the server's answer below it.
        rule.onNodeWithText(text(R.string.button_view)).performClick()
        rule.waitUntil(5_000) { count(hasText(text(R.string.error_auth_unauthorized))) == 2 }
    }
}
