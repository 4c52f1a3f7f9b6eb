/*
 * Pairs a text layout with the code areas worked out from it once, when the object is built.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult

class LaidText(val layout: TextLayoutResult) {
    val codeAreas: List<Rect> = codeAreasOf(layout)
}
