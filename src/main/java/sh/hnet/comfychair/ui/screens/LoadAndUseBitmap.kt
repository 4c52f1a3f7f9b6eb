/*
 * Runs a suspending bitmap loader and hands the result to use only when it is non-null.
 */
package sh.hnet.comfychair.ui.screens

import android.graphics.Bitmap

private suspend fun loadAndUseBitmap(
    load: suspend () -> Bitmap?,
    use: (Bitmap) -> Unit
) {
    val bitmap = load()
    if (bitmap != null) use(bitmap)
}
