/*
 * Fully opaque pure black and white Compose colors, alpha 0xFF.
 */
package sh.hnet.comfychair.ui.theme

import androidx.compose.ui.graphics.Color

val Black = Color(0xFF000000)
val White = Color(0xFFFFFFFF)
