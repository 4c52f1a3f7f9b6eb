/*
 * Composes the server-picker login screen: it loads saved servers, the selected server and offline
 * mode from storage, lets the user add, edit, delete and select servers, and connects to the
 * chosen one. A connection attempt runs in the composition's coroutine scope and builds a test
 * client. The outcome sets state that opens the certificate, HTTP-fallback, browser-login,
 * offline-prompt or server dialog, or hands the session to ConnectionManager and starts
 * MainContainerActivity. The browser-login result comes back through an activity-result launcher
 * and two LaunchedEffects that trigger a retry. A resume observer re-reads storage, and the test
 * client is shut down when a new attempt replaces it or the screen leaves composition.
 */
package sh.hnet.comfychair.ui.screens

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DropdownMenuGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.DropdownMenuPopup
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sh.hnet.comfychair.BrowserAuthActivity
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.MainContainerActivity
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ConnectionFailure
import sh.hnet.comfychair.connection.PendingCertificate
import sh.hnet.comfychair.connection.ServerTrustStore
import sh.hnet.comfychair.connection.connectionError
import sh.hnet.comfychair.model.AuthCredentials
import sh.hnet.comfychair.model.AuthType
import sh.hnet.comfychair.model.Server
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.CredentialStorage
import sh.hnet.comfychair.storage.ServerStorage
import sh.hnet.comfychair.ui.components.AppLogo
import sh.hnet.comfychair.ui.components.ConnectionSplitButton
import sh.hnet.comfychair.ui.components.ServerFormError
import sh.hnet.comfychair.ui.components.shared.TooltipIconButton
import sh.hnet.comfychair.util.AppErrors
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Shared horizontal inset for the logo and the app-name title, so both start at the same x offset.
 */
private val TITLE_INSET = 8.dp

/**
 * Initial connection screen for choosing one of the configured ComfyUI servers
 * and connecting to it.
 *
 * Displays the list of configured servers, a button to add a server and a connect
 * button. On successful connection, opens MainContainerActivity.
 */
@Composable
fun LoginScreen() {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, which also
    // cancels any pending delay before navigation.
    val scope = rememberCoroutineScope()

    // Both storages are built once per composition from the application context, so they do not
    // hold on to the activity.
    val serverStorage = androidx.compose.runtime.remember { ServerStorage(context.applicationContext) }
    val credentialStorage = androidx.compose.runtime.remember { CredentialStorage(context.applicationContext) }

    // Read once here and again on every resume; the offline toggles on this screen write both the
    // stored setting and this state.
    var isOfflineMode by androidx.compose.runtime.remember { mutableStateOf(AppSettings.isOfflineMode(context)) }

    var servers by androidx.compose.runtime.remember { mutableStateOf(serverStorage.getServers()) }
    var selectedServer by androidx.compose.runtime.remember {
        // The stored selected ID is resolved against the loaded list, with the first server as
        // fallback. Example: stored ID "b" with servers [a, b] gives b; if "b" was deleted it
        // gives a; with no servers it is null.
        mutableStateOf(serverStorage.getSelectedServerId()?.let { id ->
            servers.find { it.id == id }
        } ?: servers.firstOrNull())
    }
    // Any value other than IDLE makes isBusy true and disables the rows, the menus and the add
    // button.
    var connectionState by androidx.compose.runtime.remember { mutableStateOf(ConnectionState.IDLE) }
    // Holds only the most recent test client used to probe the server; the real session is set up
    // separately by ConnectionManager.connect.
    var serverClient by androidx.compose.runtime.remember { mutableStateOf<ComfyUIClient?>(null) }
    // Set once auto-connect has been attempted or skipped after a logout, so it runs at most once
    // for this screen, configuration changes included.
    var hasAutoConnected by androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf(false) }

    // Opens the dialog in add mode while serverToEdit is null and in edit mode otherwise.
    var showAddServerDialog by androidx.compose.runtime.remember { mutableStateOf(false) }
    // When true, saving an edited server starts a connection and keeps the dialog open until it
    // succeeds or is dismissed.
    var connectAfterSave by androidx.compose.runtime.remember { mutableStateOf(false) }
    // Connection error shown inside the server dialog after a failed connect-after-save attempt.
    var afterSaveError by androidx.compose.runtime.remember {
        mutableStateOf<sh.hnet.comfychair.ui.components.ServerFormError?>(null)
    }
    // Bumped when a server is edited so the missing-credentials set is recomputed.
    var serverListVersion by androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(0) }

    // IDs of servers whose auth type needs credentials that aren't stored.
    val missingCredentials = remember(servers, serverListVersion) {
        // The set holds server IDs, so an empty server list gives an empty set and no row shows a
        // warning.
        servers.filter { server ->
            credentialStorage.isMissingCredentials(server.id, server.authType)
        }.map { it.id }.toSet()
    }

    var serverToEdit by androidx.compose.runtime.remember { mutableStateOf<Server?>(null) }
    var serverToDelete by androidx.compose.runtime.remember { mutableStateOf<Server?>(null) }
    // The server travels with the certificate so the fingerprint gets pinned for that server's
    // host and port.
    var pendingCertificate by androidx.compose.runtime.remember { mutableStateOf<Pair<Server, PendingCertificate>?>(null) }
    // Non-null shows the insecure-fallback dialog for this server.
    var serverAwaitingHttpFallback by androidx.compose.runtime.remember { mutableStateOf<Server?>(null) }
    // Kept until the browser-login result arrives, so the result can be matched to the server it
    // was opened for.
    var pendingBrowserAuthServer by androidx.compose.runtime.remember { mutableStateOf<Server?>(null) }
    // Consumed and cleared by a LaunchedEffect that starts the browser-login activity.
    var pendingBrowserAuthUrl by androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    // Set by the browser-login result; a LaunchedEffect consumes it and retries the connection.
    var serverToRetryAfterAuth by androidx.compose.runtime.remember { mutableStateOf<Server?>(null) }
    var showOfflinePromptDialog by androidx.compose.runtime.remember { mutableStateOf(false) }
    // Stays set after the prompt closes; only the flag above decides whether the prompt shows.
    var offlinePromptServer by androidx.compose.runtime.remember { mutableStateOf<Server?>(null) }

    // CONNECTING is set before the coroutine starts, so controls disable in the same frame and the
    // auto-connect IDLE check sees the attempt. isRetryAfterAuth stops a browser-auth server from
    // reopening the login page after a failed retry.
    fun attemptConnection(server: Server, isRetryAfterAuth: Boolean = false) {
        connectionState = ConnectionState.CONNECTING
        scope.launch {
            // Credentials are read at each attempt, so a cookie or password saved moments earlier
            // is the one used.
            val credentials = credentialStorage.getCredentials(server.id, server.authType)
            val client = ComfyUIClient(
                context = context.applicationContext,
                host = server.hostname,
                port = server.port,
                credentials = credentials
            )
            // The previous attempt's test client is released before this one replaces it.
            serverClient?.shutdown()
            // The new client is stored whatever the outcome, so a later attempt or disposal shuts
            // it down.
            serverClient = client

            // suspendCoroutine turns the callback into a suspend call that resumes once with
            // success, message and failure type; the callback's third value is dropped.
            val (success, errorMessage, failure) =
                suspendCoroutine<Triple<Boolean, String?, ConnectionFailure>> { continuation ->
                    client.testConnection { isSuccess, message, _, failureType ->
                        continuation.resume(Triple(isSuccess, message, failureType))
                    }
                }

            // Read after the test so it reflects the certificate seen during this attempt; it
            // feeds the trust dialog.
            val pendingCert = client.getPendingCertificate()

            // Branches are tested in order. Example: a browser-auth server whose test fails with
            // CERTIFICATE and a pending certificate gets the trust dialog, not the login page. The
            // same server failing with NETWORK on a first try gets the login page, since that
            // branch checks only the auth type.
            when {
                // A certificate failure only opens the trust dialog when there is a
                // certificate to show.
                !success && failure == ConnectionFailure.CERTIFICATE
                    && pendingCert != null -> {
                    pendingCertificate = Pair(server, pendingCert)
                    connectionState = ConnectionState.IDLE
                }

                !success && failure == ConnectionFailure.INSECURE_FALLBACK -> {
                    serverAwaitingHttpFallback = server
                    connectionState = ConnectionState.IDLE
                }

                // Browser auth: open the server's login page and retry with the captured
                // cookies. A retry after auth doesn't open it again.
                !success && server.authType == AuthType.BROWSER && !isRetryAfterAuth -> {
                    // With no working protocol known from the test, the login page is opened over
                    // https.
                    val protocol = client.getWorkingProtocol() ?: "https"
                    pendingBrowserAuthServer = server
                    // Setting the URL starts the LaunchedEffect that launches the browser-login
                    // activity.
                    pendingBrowserAuthUrl = sh.hnet.comfychair.util.ServerUrlUtils.buildServerUrl(
                        protocol, server.hostname, server.port
                    )
                    connectionState = ConnectionState.IDLE
                }

                success -> {
                    // The connect-after-save dialog closes only on success; a failure keeps it
                    // open to show the error.
                    connectionState = ConnectionState.CONNECTED

                    if (connectAfterSave) {
                        showAddServerDialog = false
                        serverToEdit = null
                        connectAfterSave = false
                    }

                    // CONNECTED stays on screen for 500 ms before the session is handed over and
                    // the next activity starts.
                    delay(500)

                    // Unlike the browser-login URL, the session falls back to http when the test
                    // reports no working protocol.
                    val protocol = client.getWorkingProtocol() ?: "http"

                    // The successful server is persisted as selected, so the next visit and
                    // auto-connect pick it.
                    serverStorage.setSelectedServerId(server.id)

                    // The session is created with the same credentials the test used and the
                    // protocol that worked.
                    sh.hnet.comfychair.connection.ConnectionManager.connect(
                        appContext = context.applicationContext,
                        serverId = server.id,
                        host = server.hostname,
                        port = server.port,
                        protocol = protocol,
                        credentials = credentials
                    )

                    // Nothing here finishes this screen; when the user returns, the resume
                    // observer turns CONNECTED back to IDLE.
                    context.startActivity(Intent(context, MainContainerActivity::class.java))
                }

                else -> {
                    // Only NETWORK and STALLED count as unreachable, and only those can lead to
                    // the offline offer.
                    connectionState = ConnectionState.FAILED
                    val unreachable = failure == ConnectionFailure.NETWORK ||
                        failure == ConnectionFailure.STALLED
                    // While the server dialog is open for connect-after-save, the failure
                    // is shown in the form instead of a toast or an offline offer.
                    if (connectAfterSave && showAddServerDialog) {
                        // The attempt number counts failures since the error was last cleared.
                        // Example: a save that fails gives 1; a retry with the dialog still open
                        // gives 2. Each save clears the error first, so its first failure is 1
                        // again.
                        val priorAttempt = afterSaveError?.attempt ?: 0
                        afterSaveError = ServerFormError.of(context, failure, priorAttempt + 1)
                        // IDLE right away so the form's in-progress flag drops and the user can
                        // edit and save again.
                        connectionState = ConnectionState.IDLE
                    } else {
                        // The offline prompt replaces the error report only when the server is
                        // unreachable and has a cache; any other failure is reported.
                        if (unreachable && sh.hnet.comfychair.connection.ConnectionManager
                                .hasOfflineCache(context, server.id)
                        ) {
                            offlinePromptServer = server
                            showOfflinePromptDialog = true
                        } else {
                            AppErrors.report(
                                connectionError(context, failure, errorMessage)
                            )
                        }
                        // FAILED is shown for 2 seconds, with controls still disabled, before
                        // returning to IDLE.
                        delay(2000)
                        connectionState = ConnectionState.IDLE
                    }
                }
            }
        }
    }

    // Opens the selected server from its on-device cache. There is no test client and no
    // ConnectionManager.connect call, and a missing cache is reported without leaving IDLE.
    fun attemptOfflineConnection(server: Server) {
        if (!sh.hnet.comfychair.connection.ConnectionManager.hasOfflineCache(context, server.id)) {
            AppErrors.report(context, R.string.error_no_offline_cache)
            return
        }
        connectionState = ConnectionState.CONNECTING
        scope.launch {
            val loaded = sh.hnet.comfychair.connection.ConnectionManager
                .loadFromOfflineCache(context, server.id)
            // Cache loading can still fail after the presence check; this shows FAILED for 2
            // seconds like a network failure.
            if (!loaded) {
                connectionState = ConnectionState.FAILED
                AppErrors.report(context, R.string.error_no_offline_cache)
                delay(2000)
                connectionState = ConnectionState.IDLE
                return@launch
            }
            // Same 500 ms CONNECTED pause and selection save as the online path before opening the
            // main activity.
            connectionState = ConnectionState.CONNECTED
            delay(500)
            serverStorage.setSelectedServerId(server.id)
            context.startActivity(Intent(context, MainContainerActivity::class.java))
        }
    }

    // Without a pending server the result is ignored. A non-empty "cookies" extra replaces the
    // server's stored credentials with a Cookie, and the retry goes through
    // serverToRetryAfterAuth. An empty extra is reported as cancelled.
    val browserAuthLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val server = pendingBrowserAuthServer ?: return@rememberLauncherForActivityResult
        pendingBrowserAuthServer = null

        // A cancelled or failed activity result returns to IDLE without an error message.
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val cookies = result.data?.getStringExtra("cookies") ?: ""
            if (cookies.isNotEmpty()) {
                credentialStorage.saveCredentials(server.id, AuthCredentials.Cookie(cookies))
                serverToRetryAfterAuth = server
            } else {
                AppErrors.report(context, R.string.error_browser_auth_cancelled)
                connectionState = ConnectionState.IDLE
            }
        } else {
            connectionState = ConnectionState.IDLE
        }
    }

    // Keyed on the URL: it is cleared before launching, so the restart caused by the clear returns
    // early and the login page opens once per URL set.
    androidx.compose.runtime.LaunchedEffect(pendingBrowserAuthUrl) {
        val url = pendingBrowserAuthUrl ?: return@LaunchedEffect
        pendingBrowserAuthUrl = null
        browserAuthLauncher.launch(BrowserAuthActivity.createIntent(context, url))
    }

    // The retry passes isRetryAfterAuth, so a second failure reaches the error branch instead of
    // reopening the login page.
    androidx.compose.runtime.LaunchedEffect(serverToRetryAfterAuth) {
        val server = serverToRetryAfterAuth ?: return@LaunchedEffect
        serverToRetryAfterAuth = null
        attemptConnection(server, isRetryAfterAuth = true)
    }

    // Re-read servers, the selected server and offline mode whenever this screen resumes.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on the lifecycle owner; the observer is removed on dispose so it does not outlive this
    // composition.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                servers = serverStorage.getServers()
                selectedServer = serverStorage.getSelectedServerId()?.let { id ->
                    servers.find { it.id == id }
                } ?: servers.firstOrNull()
                isOfflineMode = AppSettings.isOfflineMode(context)
                // Returning from the main activity leaves CONNECTED set; resetting it to IDLE
                // re-enables the controls.
                if (connectionState == ConnectionState.CONNECTED) {
                    connectionState = ConnectionState.IDLE
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs when the screen enters composition. Example: auto-connect enabled, no logout, online,
    // and a selected server with complete credentials gives one connection attempt after 500 ms.
    LaunchedEffect(Unit) {
        val autoConnectEnabled = AppSettings.isAutoConnectEnabled(context)

        // Skip auto-connect if the user explicitly logged out, even though the settings say to
        // auto-connect. The flag is cleared after this check so the next time this screen is
        // shown without a logout it will auto-connect again.
        // Also skip entirely in offline mode.
        val loggedOut = sh.hnet.comfychair.connection.ConnectionManager.isUserInitiatedLogout()
        // Offline mode here is the value read on first composition, before any resume refresh.
        val shouldAutoConnect = autoConnectEnabled && !loggedOut && !isOfflineMode
        // The logout flag is cleared whether or not auto-connect runs; hasAutoConnected keeps the
        // skip for the rest of this screen's life.
        sh.hnet.comfychair.connection.ConnectionManager.clearLogoutFlag()
        if (loggedOut) hasAutoConnected = true

        // A server with missing credentials is skipped without marking hasAutoConnected, so a
        // later composition can still try once they are saved.
        if (hasAutoConnected || !shouldAutoConnect || selectedServer == null) return@LaunchedEffect

        // Only auto-connect if the selected server has no missing credentials
        if (selectedServer!!.id in missingCredentials) return@LaunchedEffect

        hasAutoConnected = true
        // After the pause, the attempt runs only while still IDLE, so a connection the user
        // started in the meantime is not doubled.
        delay(500)
        if (connectionState == ConnectionState.IDLE) {
            attemptConnection(selectedServer!!)
        }
    }

    // Release the test client when leaving the screen.
    DisposableEffect(Unit) {
        // Shuts down whichever test client was stored last; earlier ones were shut down when
        // replaced.
        onDispose { serverClient?.shutdown() }
    }

    // Show add/edit server dialog
    if (showAddServerDialog) {
        // Edit mode loads the stored credentials for the server's auth type; add mode starts from
        // None.
        val initialCredentials = remember(serverToEdit) {
            serverToEdit?.let { server ->
                credentialStorage.getCredentials(server.id, server.authType)
            } ?: AuthCredentials.None
        }

        // Passed in order: the edited server, its credentials, whether it lacks credentials, the
        // connect-after-save flag, whether such a connection is running, the after-save error, a
        // name check that excludes the server's own ID, the dismiss handler and the save handler.
        sh.hnet.comfychair.ui.components.ServerDialog(
            serverToEdit,
            initialCredentials,
            serverToEdit?.id in missingCredentials,
            connectAfterSave,
            connectAfterSave && connectionState != ConnectionState.IDLE,
            afterSaveError,
            { name, excludeId ->
                serverStorage.isServerNameTaken(name, excludeId)
            },
            {
                // Dismissing resets every piece of dialog state, including the error and its
                // attempt count.
                showAddServerDialog = false
                serverToEdit = null
                connectAfterSave = false
                afterSaveError = null
            },
            onSave@{ name, hostname, port, authType, newCredentials ->
                if (serverToEdit != null) {
                    // copy keeps the server's ID, so stored credentials and the selected ID still
                    // match it.
                    val updatedServer = serverToEdit!!.copy(
                        name = name,
                        hostname = hostname,
                        port = port,
                        authType = authType
                    )
                    serverStorage.updateServer(updatedServer)
                    credentialStorage.saveCredentials(updatedServer.id, newCredentials)
                    // Bumping the version forces the missing-credentials set to be rebuilt after
                    // the credentials change.
                    serverListVersion++
                    servers = serverStorage.getServers()
                    // A stale selected copy is swapped for the edited one so the row and the
                    // connect button see the new host and port.
                    if (selectedServer?.id == updatedServer.id) {
                        selectedServer = updatedServer
                    }

                    // Keep the dialog open while connecting so a failure can be shown in it.
                    if (connectAfterSave) {
                        // The edited server becomes the persisted selection, and returning here
                        // keeps the dialog open until the success branch closes it.
                        selectedServer = updatedServer
                        serverStorage.setSelectedServerId(updatedServer.id)
                        afterSaveError = null
                        attemptConnection(updatedServer)
                        return@onSave
                    }
                } else {
                    // A new server is selected and persisted right away but not connected; the
                    // dialog then closes.
                    val newServer = Server.create(
                        name = name,
                        hostname = hostname,
                        port = port,
                        authType = authType
                    )
                    serverStorage.addServer(newServer)
                    credentialStorage.saveCredentials(newServer.id, newCredentials)
                    servers = serverStorage.getServers()
                    selectedServer = newServer
                    serverStorage.setSelectedServerId(newServer.id)
                }

                // Shared closing path for adding, and for editing without connect-after-save.
                showAddServerDialog = false
                serverToEdit = null
                connectAfterSave = false
            }
        )
    }

    // Show delete confirmation dialog
    serverToDelete?.let { server ->
        sh.hnet.comfychair.ui.components.settings.ConfirmDestructiveDialog(
            title = stringResource(R.string.title_delete_named, server.name),
            message = stringResource(R.string.msg_server_delete),
            confirmText = stringResource(R.string.button_delete),
            onConfirm = {
                serverStorage.deleteServer(server.id)
                credentialStorage.deleteCredentials(server.id)
                servers = serverStorage.getServers()

                if (selectedServer?.id == server.id) {
                    // When the deleted server was selected, selection moves to the first remaining
                    // server, or to none.
                    selectedServer = servers.firstOrNull()
                    selectedServer?.let { serverStorage.setSelectedServerId(it.id) }
                }

                Toast.makeText(context, R.string.msg_server_deleted_success, Toast.LENGTH_SHORT).show()
            },
            onDismiss = { serverToDelete = null },
            icon = Icons.Rounded.Delete
        )
    }

    // Trusting pins the certificate's fingerprint for the server's host and port, then retries.
    // Dismissing only clears the state, which the failure branch already left IDLE.
    pendingCertificate?.let { (server, cert) ->
        val pinCert = {
            pendingCertificate = null
            ServerTrustStore(context).pinFingerprint(
                server.hostname, server.port, cert.fingerprint
            )
            attemptConnection(server)
        }
        val dismissCert = { pendingCertificate = null }
        sh.hnet.comfychair.ui.components.CertificateTrustDialog(
            certificate = cert,
            onTrust = pinCert,
            onDismiss = dismissCert
        )
    }

    // Accepting records http as the protocol for this host and port, then retries the connection.
    serverAwaitingHttpFallback?.let { server ->
        val acceptFallback = {
            serverAwaitingHttpFallback = null
            ServerTrustStore(context).setProtocol(server.hostname, server.port, "http")
            attemptConnection(server)
        }
        val dismissFallback = { serverAwaitingHttpFallback = null }
        sh.hnet.comfychair.ui.components.InsecureFallbackDialog(
            onAccept = acceptFallback,
            onDismiss = dismissFallback
        )
    }

    // Confirming switches to offline mode and opens the cache; dismissing leaves the connection
    // state to the failure branch's IDLE reset.
    if (showOfflinePromptDialog && offlinePromptServer != null) {
        sh.hnet.comfychair.ui.components.dialogs.ConfirmDialog(
            title = stringResource(R.string.title_offline_prompt),
            message = stringResource(R.string.msg_offline_prompt),
            confirmText = stringResource(R.string.button_offline_prompt_confirm),
            onConfirm = {
                showOfflinePromptDialog = false
                AppSettings.setOfflineMode(context, true)
                isOfflineMode = true
                offlinePromptServer?.let { attemptOfflineConnection(it) }
            },
            onDismiss = {
                showOfflinePromptDialog = false
            },
            icon = Icons.Rounded.CloudOff
        )
    }

    // Whether the currently selected server can be opened from its on-device cache.
    val selectedServerHasOfflineCache = androidx.compose.runtime.remember(
        selectedServer, isOfflineMode, connectionState
    ) {
        // The cache counts only when media is stored on the device (hasOfflineCache asks). This is
        // recomputed when the selected server, offline mode or the connection state changes (a
        // session writes the cache).
        selectedServer?.let {
            // False when no server is selected, since the let gives null and null == true is
            // false.
            sh.hnet.comfychair.connection.ConnectionManager.hasOfflineCache(context, it.id)
        } == true
    }

    // CONNECTING, CONNECTED and FAILED all count as busy.
    val isBusy = connectionState != ConnectionState.IDLE

    // The header and server list scroll; the connect button stays below them.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start
    ) {
        // Scrollable content area with logo and server list
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            Spacer(Modifier.height(16.dp))

            // Header
            AppLogo(TITLE_INSET)

            // Uses TITLE_INSET so the title's left edge matches the logo.
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.displaySmall,
                modifier = Modifier.padding(horizontal = TITLE_INSET)
            )
            Text(
                text = stringResource(R.string.label_choose_server),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Server Selection
            if (servers.isEmpty()) {
                // With no servers the list group below renders no rows and only this message
                // shows.
                Text(
                    text = stringResource(R.string.msg_no_servers),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)
                )
            }

            androidx.compose.foundation.layout.Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start
            ) {
                // One radio row per server, with an overflow menu for editing and deleting.
                sh.hnet.comfychair.ui.components.settings.SettingsGroup {
                    // Rows follow the stored order of the server list.
                    servers.forEach { server ->
                        row { shapes ->
                            val address = "${server.hostname}:${server.port}"
                            // BASIC servers get the basic-credentials label; every other auth type
                            // with missing credentials gets the token label.
                            val credentialsWarning = if (server.id in missingCredentials) {
                                stringResource(
                                    if (server.authType == AuthType.BASIC) {
                                        R.string.label_server_credentials_missing_basic
                                    } else {
                                        R.string.label_server_credentials_missing_token
                                    }
                                )
                            } else {
                                null
                            }
                            // Passed in order: the shapes, name, selection flag, a select handler,
                            // the host:port address, the enabled flag, the credentials warning and
                            // the key icon.
                            sh.hnet.comfychair.ui.components.settings.SettingsRadioRow(
                                shapes,
                                server.name,
                                server.id == selectedServer?.id,
                                {
                                    // Selecting a row persists the choice at once, so auto-connect
                                    // and later visits use it.
                                    selectedServer = server
                                    serverStorage.setSelectedServerId(server.id)
                                },
                                address,
                                !isBusy,
                                credentialsWarning,
                                Icons.Rounded.Key
                            ) {
                                // Editing a server with missing credentials sets
                                // connect-after-save, so saving the form connects right away.
                                ServerRowMenu(
                                    enabled = !isBusy,
                                    onEdit = {
                                        serverToEdit = server
                                        connectAfterSave = server.id in missingCredentials
                                        showAddServerDialog = true
                                    },
                                    onDelete = {
                                        serverToDelete = server
                                    }
                                )
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            // Clearing serverToEdit opens the dialog in add mode; the add path never starts a
            // connection.
            FilledTonalButton(
                onClick = {
                    serverToEdit = null
                    showAddServerDialog = true
                },
                enabled = !isBusy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                content = ComposableSingletonsLoginScreen.addServerButtonContent
            )
        }

        // Outside the scrolling column, so the connect button stays visible whatever the list
        // length.
        Spacer(modifier = Modifier.height(16.dp))

        // Connect button + state
        ConnectionSplitButton(
            connectionState = connectionState,
            hasSelectedServer = selectedServer != null,
            isOfflineMode = isOfflineMode,
            canConnectOffline = selectedServerHasOfflineCache,
            onConnect = {
                selectedServer?.let { server ->
                    if (isOfflineMode) {
                        // Offline mode takes priority, so a server with missing credentials can
                        // still be opened from its cache.
                        attemptOfflineConnection(server)
                    } else if (server.id in missingCredentials) {
                        // Ask for the missing credentials, then connect after saving
                        serverToEdit = server
                        // Instead of an attempt that would fail, the edit form opens and connects
                        // once the credentials are saved.
                        connectAfterSave = true
                        showAddServerDialog = true
                    } else {
                        attemptConnection(server)
                    }
                }
            },
            onConnectOffline = {
                selectedServer?.let {
                    // The offline setting is stored before loading, so it stays on even if the
                    // cache load fails.
                    AppSettings.setOfflineMode(context, true)
                    isOfflineMode = true
                    attemptOfflineConnection(it)
                }
            },
            onGoOnline = {
                AppSettings.setOfflineMode(context, false)
                isOfflineMode = false
            },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Overflow menu of a server row with edit and delete options.
 */
@Composable
private fun ServerRowMenu(
    enabled: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Each row keeps its own expanded flag, so only the tapped row's menu opens.
    var expanded by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    androidx.compose.foundation.layout.Box(modifier = Modifier, contentAlignment = androidx.compose.ui.Alignment.TopStart) {
        // Disabled while a connection is busy, so a server cannot be edited or deleted
        // mid-attempt.
        TooltipIconButton(
            icon = Icons.Rounded.MoreVert,
            contentDescription = stringResource(R.string.content_description_server_menu),
            onClick = { expanded = true },
            enabled = enabled
        )

        // Tapping outside the popup collapses it through onDismissRequest.
        DropdownMenuPopup(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Edit and delete sit in two groups, indexes 0 and 1 of 2, with a group spacer between
            // them.
            DropdownMenuGroup(
                shapes = MenuDefaults.groupShape(index = 0, count = 2)
            ) {
                // The menu collapses before onEdit runs, so it is closed when the dialog appears.
                DropdownMenuItem(
                    text = ComposableSingletonsLoginScreen.editMenuItemText,
                    onClick = {
                        expanded = false
                        onEdit()
                    },
                    shape = MenuDefaults.itemShape(index = 0, count = 1).shape,
                    leadingIcon = ComposableSingletonsLoginScreen.editMenuItemIcon
                )
            }
            Spacer(Modifier.height(MenuDefaults.GroupSpacing))
            DropdownMenuGroup(shapes = MenuDefaults.groupShape(1, 2)) {
                // The delete item uses the theme's error color for both text and icon.
                val errorColor = MaterialTheme.colorScheme.error
                DropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.button_server_delete), color = errorColor)
                    },
                    onClick = {
                        expanded = false
                        onDelete()
                    },
                    leadingIcon = {
                        Icon(Icons.Rounded.Delete, contentDescription = null, tint = errorColor)
                    },
                    shape = MenuDefaults.itemShape(index = 0, count = 1).shape
                )
            }
        }
    }
}
