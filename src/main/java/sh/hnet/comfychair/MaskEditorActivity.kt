/*
 * Carries no intent extras and sets no activity result, so the edited mask returns only through
 * shared state, which the caller reads after this activity finishes. Closing the screen finishes
 * the activity with nothing else to clean up.
 */
package sh.hnet.comfychair

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import sh.hnet.comfychair.cache.MaskEditorStateHolder
import sh.hnet.comfychair.ui.screens.MaskEditorScreen
import sh.hnet.comfychair.ui.theme.ComfyChairTheme

/**
 * Hosts [MaskEditorScreen] full screen. The image and its mask come from, and the edits go back
 * through, [MaskEditorStateHolder], which the image-to-image screen fills before starting this.
 */
class MaskEditorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            ComfyChairTheme {
                MaskEditorScreen(onClose = { finish() })
            }
        }
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, MaskEditorActivity::class.java)
    }
}
