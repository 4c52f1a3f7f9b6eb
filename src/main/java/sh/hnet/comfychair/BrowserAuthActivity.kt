/*
 * Runs a browser login for one server URL and hands the resulting cookies back to the caller as an
 * activity result. The caller builds the launch intent with createIntent, and the screen reports
 * completion or cancellation through its two callbacks. Each callback sets the result before
 * finishing, so the result is in place when the caller regains focus.
 */
package sh.hnet.comfychair

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import sh.hnet.comfychair.ui.screens.BrowserAuthScreen
import sh.hnet.comfychair.ui.theme.ComfyChairTheme

/**
 * Hosts [BrowserAuthScreen] for a server behind a web login. Finishes with RESULT_OK and the
 * session's Cookie header in the "cookies" extra, or RESULT_CANCELED when closed.
 */
class BrowserAuthActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A missing url extra gives an empty string rather than null, so the screen always gets a
        // String.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        setContent {
            ComfyChairTheme {
                BrowserAuthScreen(
                    serverUrl = url,
                    onAuthComplete = { cookies ->
                        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_COOKIES, cookies))
                        finish()
                    },
                    onCancel = {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                )
            }
        }
    }

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_COOKIES = "cookies"

        fun createIntent(context: Context, url: String): Intent =
            Intent(context, BrowserAuthActivity::class.java).putExtra(EXTRA_URL, url)
    }
}
