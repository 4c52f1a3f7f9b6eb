package sh.hnet.comfychair

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
import sh.hnet.comfychair.testing.StubServer
import sh.hnet.comfychair.util.AppErrors

/** The start: the login screen and its server form, connecting to the ComfyUI stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val stubs = mutableListOf<StubServer>()

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Errors that earlier tests left unshown would queue before this test's snackbars. */
    @Before
    fun dropEarlierErrors() = runBlocking {
        while (withTimeoutOrNull(100) { AppErrors.errors.first() } != null) Unit
    }

    @After
    fun stop() {
        scenario?.close()
        ConnectionManager.disconnect()
        stubs.forEach { it.close() }
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun stub(tls: Boolean = false, basicAuth: Pair<String, String>? = null) =
        StubServer(tls = tls, basicAuth = basicAuth).start().also { stubs += it }

    private fun text(id: Int) = context.getString(id)

    private fun addServer(name: String, port: Int, authType: AuthType = AuthType.NONE, credentials: AuthCredentials = AuthCredentials.None): Server {
        AndroidKeyStoreStandIn.install()
        // Connections in these tests start from the Connect button only.
        AppSettings.setAutoConnectEnabled(context, false)
        val server = Server.create(name, "127.0.0.1", port, authType)
        ServerStorage(context).addServer(server)
        CredentialStorage(context).saveCredentials(server.id, credentials)
        return server
    }

    private fun awaitText(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: Int) = rule.onNode(hasSetTextAction() and hasText(text(label)))

    /** Taps Connect and waits for the main screens to be started. */
    private fun connectAndAwaitMain() {
        rule.onNodeWithText(text(R.string.button_connect)).performClick()
        var started: android.content.Intent? = null
        rule.waitUntil(20_000) { started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity; started != null }
        assertEquals(MainContainerActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun aFirstRunShowsTheWizardWhichAddsAServerAndReachesTheLoginScreenWithItSelected() {
        launch()
        rule.onNodeWithText(text(R.string.label_welcome_add_server)).performClick()
        rule.onNodeWithText(text(R.string.button_next)).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction() and hasText(text(R.string.label_server_name))).fetchSemanticsNodes().size == 1 }
        field(R.string.label_server_name).performTextInput("Stand-in")
        field(R.string.hint_hostname).performTextInput("127.0.0.1")
        rule.onNodeWithText(text(R.string.button_save)).performClick()
        rule.onNode(hasText("Stand-in", substring = true)).assertIsSelected()
        rule.onNodeWithText(text(R.string.button_connect)).assertExists()
    }

    @Test
    fun theServerFormRefusesAnEmptyOrTakenNameABadPortAndBasicWithoutAPassword() {
        addServer("Home", 8188)
        launch()
        rule.onNodeWithText(text(R.string.button_server_add)).performClick()
        field(R.string.hint_hostname).performTextInput("127.0.0.1")
        field(R.string.hint_port).performTextReplacement("70000")
        rule.onNode(hasText(text(R.string.label_auth_type))).performClick()
        rule.onNodeWithText(text(R.string.option_auth_type_basic)).performClick()
        field(R.string.label_auth_username).performTextInput("me")
        rule.onNodeWithText(text(R.string.button_save)).performClick()
        assertEquals(2, rule.onAllNodes(hasText(text(R.string.error_required))).fetchSemanticsNodes().size)
        rule.onNodeWithText(text(R.string.error_invalid_port)).assertExists()

        field(R.string.label_server_name).performTextInput("Home")
        rule.onNodeWithText(text(R.string.button_save)).performClick()
        rule.onNodeWithText(text(R.string.error_server_name_taken)).assertExists()
        assertEquals(1, ServerStorage(context).getServers().size)
    }

    @Test
    fun connectingOpensTheMainScreens() {
        val server = addServer("Home", stub().port)
        launch()
        connectAndAwaitMain()
        assertEquals(server.id, ConnectionManager.currentServerId)
    }

    @Test
    fun anUntrustedCertificateIsAskedAboutTrustedAndConnects() {
        addServer("Secure", stub(tls = true).port)
        launch()
        rule.onNodeWithText(text(R.string.button_connect)).performClick()
        awaitText(text(R.string.title_certificate_untrusted))
        rule.onNodeWithText(text(R.string.button_trust_certificate)).performClick()
        var started: android.content.Intent? = null
        rule.waitUntil(20_000) { started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity; started != null }
        assertEquals("https", ConnectionManager.clientOrNull?.getWorkingProtocol())
    }

    @Test
    fun wrongCredentialsGiveTheAuthenticationMessage() {
        val port = stub(basicAuth = "me" to "secret").port
        addServer("Locked", port, AuthType.BASIC, AuthCredentials.Basic("me", "wrong"))
        launch()
        rule.onNodeWithText(text(R.string.button_connect)).performClick()
        awaitText(text(R.string.error_auth_unauthorized))
        // The snackbar's View opens the details: the message, and the server's answer below it.
        rule.onNodeWithText(text(R.string.button_view)).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text(R.string.error_auth_unauthorized))).fetchSemanticsNodes().size == 2 }
    }
}
