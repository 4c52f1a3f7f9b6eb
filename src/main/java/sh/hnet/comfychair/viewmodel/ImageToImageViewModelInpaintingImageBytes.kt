/*
 * Encodes the given bitmap into an in-memory PNG byte array; PNG ignores the quality value.
 */
package sh.hnet.comfychair.viewmodel

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

internal fun inpaintingImageBytes(imageWithMask: Bitmap): ByteArray =
    ByteArrayOutputStream()
        .also { imageWithMask.compress(Bitmap.CompressFormat.PNG, 100, it) }
        .toByteArray()
