/*
 * Holds clipboard helpers. copySensitiveText builds a plain-text clip, flags its description with
 * EXTRA_IS_SENSITIVE and sets it as the primary clip; it does nothing if the clipboard service is
 * missing.
 */
package sh.hnet.comfychair.util

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle

object PrivacyUtils {

    /**
     * Copies [text] to the clipboard marked as sensitive, so the system hides it from the
     * clipboard preview.
     */
    fun copySensitiveText(context: Context, label: String, text: String) {
        val clip = ClipData.newPlainText(label, text)
        // The flag is set on the clip's description before setPrimaryClip, so it travels with the
        // clip.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
    }
}
