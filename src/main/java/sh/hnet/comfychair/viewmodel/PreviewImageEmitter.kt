/*
 * Invoking it wraps the bitmap in a PreviewImage event for the handler.
 */
package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap

internal class PreviewImageEmitter(private val handler: (GenerationEvent) -> Unit, private val bitmap: Bitmap) { suspend operator fun invoke() { handler(GenerationEvent.PreviewImage(bitmap)) } }
