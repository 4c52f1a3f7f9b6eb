/*
 * Suspending identity function that returns the given preview bitmap unchanged, loading nothing.
 */
package sh.hnet.comfychair.ui.screens

import android.graphics.Bitmap

private suspend fun previewBitmap(previewImage: Bitmap): Bitmap = previewImage
