/*
 * Wraps the content in MaterialExpressiveTheme, with a colour scheme built from the device's
 * dynamic palette, light or dark according to darkTheme, and with the expressive motion scheme.
 */
package sh.hnet.comfychair.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * The app theme: Material 3 expressive (its motion scheme is read through
 * MaterialTheme.motionScheme), with the system's dynamic colours, light or dark as the system is.
 */
@Composable
fun ComfyChairTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The dynamic colour schemes are built from the device wallpaper through this context.
    val context = LocalContext.current
    // minSdk is 33, so the dynamic palettes (API 31) are always there.
    val colorScheme = if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    // Passing darkTheme explicitly overrides the system setting, because its default is only
    // evaluated when no value is given.
    MaterialExpressiveTheme(
        colorScheme = colorScheme,
        motionScheme = MotionScheme.expressive(),
        content = content,
    )
}
