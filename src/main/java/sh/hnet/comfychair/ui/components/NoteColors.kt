/*
 * Holds the colors for note text, code backgrounds and rules.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.ui.graphics.Color

data class NoteColors(
    val text: Color,
    val codeBackground: Color,
    val rule: Color,
)
