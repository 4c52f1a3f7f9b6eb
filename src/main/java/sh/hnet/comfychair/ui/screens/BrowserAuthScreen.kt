package sh.hnet.comfychair.ui.screens

import android.content.Context
import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ServerTrustStore

/**
 * WebView-based authentication screen.
 *
 * Displays the server's page in an embedded WebView so the user can authenticate there.
 *
 * When the user taps the action button, the session cookies for [serverUrl] are
 * extracted from [CookieManager] and passed back to the caller via [onAuthComplete].
 *
 * @param serverUrl      URL of the server page loaded in the WebView.
 * @param onAuthComplete Called with the raw Cookie header string from the WebView's CookieManager.
 * @param onCancel       Called when the user taps the navigation icon.
 */
@Composable
fun BrowserAuthScreen(
    serverUrl: String,
    onAuthComplete: (String) -> Unit,
    onCancel: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.title_browser_auth)) },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.content_description_close))
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            // Manual completion: extract cookies for the current server URL.
                            val cookieHeader = CookieManager.getInstance().getCookie(serverUrl) ?: ""
                            onAuthComplete(cookieHeader)
                        }
                    ) {
                        Text(stringResource(R.string.button_browser_auth_done))
                    }
                }
            )
        }
    ) { innerPadding ->
        AndroidView(
            factory = remember(serverUrl) {
                { context: Context ->
                    WebView(context).apply webView@{
                        settings.apply {
                            // Sign-in pages that rely on script or local storage would not work
                            // without these.
                            javaScriptEnabled = true
                            domStorageEnabled = true
                        }
                        // CookieManager is process-wide, so these settings also apply to other
                        // WebViews in the app.
                        CookieManager.getInstance().apply {
                            setAcceptCookie(true)
                            // Cookies set by other hosts during sign-in are stored too, though
                            // only those for serverUrl are read back on completion.
                            setAcceptThirdPartyCookies(this@webView, true)
                        }
                        webViewClient = object : WebViewClient() {
                            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                                // Pin-aware: honour a previously pinned cert, cancel otherwise.
                                val url = Uri.parse(error.url)
                                val host = url.host
                                val port = if (url.port != -1) url.port else 443
                                val cert = error.certificate.x509Certificate
                                // The host and port come from the URL that failed, which may be a
                                // subresource rather than serverUrl. A missing host or certificate
                                // always cancels.
                                if (host != null && cert != null &&
                                    ServerTrustStore(context).isPinned(host, port, cert)) {
                                    handler.proceed()
                                } else {
                                    // Any certificate not pinned for this host and port is
                                    // rejected, and that load stops.
                                    handler.cancel()
                                }
                            }

                            // Return false so all navigation is handled inside the WebView.
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest
                            ): Boolean = false
                        }
                        // The client is installed first so the initial load already goes through
                        // the certificate check above.
                        loadUrl(serverUrl)
                    }
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        )
    }
}
