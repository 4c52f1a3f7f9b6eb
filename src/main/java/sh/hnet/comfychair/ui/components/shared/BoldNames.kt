package sh.hnet.comfychair.ui.components.shared

import android.text.TextUtils
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml

/**
 * Formats an HTML string resource with the given names and parses the
 * result into an AnnotatedString.
 *
 * Each name is HTML-encoded before substitution, so characters such as
 * apostrophes or angle brackets in a name are shown literally, while markup
 * in the resource itself (e.g. bold tags around placeholders) is kept.
 */
@Composable
fun boldNamesResource(
    @StringRes id: Int,
    vararg names: String
): AnnotatedString {
    val res = LocalResources.current
    // Names are spread as an array because getString takes varargs; fewer names than placeholders
    // in the resource makes the formatting throw.
    val html = res.getString(id, *names.map { TextUtils.htmlEncode(it) }.toTypedArray())
    return AnnotatedString.fromHtml(html)
}
