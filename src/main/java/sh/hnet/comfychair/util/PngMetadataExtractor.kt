/*
 * Checks the signature, then scans a PNG's chunks in a byte array. It asks text about each chunk's
 * data and returns the first "prompt" text found. The scan stops at IEND or at a chunk whose
 * length runs past the data.
 */
package sh.hnet.comfychair.util

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.util.zip.InflaterInputStream

/** Reads the API prompt JSON that ComfyUI stores in a PNG's text chunk "prompt" (tEXt, zTXt or iTXt). */
object PngMetadataExtractor {
    private val SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
    private const val KEYWORD = "prompt"

    fun extractPromptMetadata(bytes: ByteArray): String? {
        if (bytes.size < 8 || !bytes.copyOfRange(0, 8).contentEquals(SIGNATURE)) return null
        val buffer = ByteBuffer.wrap(bytes)
        var pos = 8
        while (pos + 8 <= bytes.size) {
            // Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC;
            // the CRC is stepped over.
            val length = buffer.getInt(pos)
            val type = String(bytes, pos + 4, 4, Charsets.ISO_8859_1)
            val start = pos + 8
            // A length of 2^31 or more reads as negative and also ends the scan.
            if (length < 0 || start + length > bytes.size || type == "IEND") return null
            text(type, bytes.copyOfRange(start, start + length))?.let { return it }
            pos = start + length + 4
        }
        return null
    }

    /** The text of a "prompt" chunk, else null. */
    private fun text(type: String, data: ByteArray): String? {
        // Every text chunk starts with its keyword followed by a NUL separator.
        val nul = data.indexOf(0)
        if (nul < 0 || String(data, 0, nul, Charsets.ISO_8859_1) != KEYWORD) return null
        return try {
            // zTXt has a compression-method byte after the NUL. iTXt has a compression flag and
            // method, then a NUL-terminated language tag and translated keyword, and its text is
            // UTF-8 rather than Latin-1.
            when (type) {
                "tEXt" -> String(data, nul + 1, data.size - nul - 1, Charsets.ISO_8859_1)
                "zTXt" -> inflate(data.copyOfRange(nul + 2, data.size)).toString(Charsets.ISO_8859_1)
                "iTXt" -> {
                    val compressed = data[nul + 1].toInt() == 1
                    val langEnd = data.indexOf(0, nul + 3)
                    val textStart = data.indexOf(0, langEnd + 1) + 1
                    val body = data.copyOfRange(textStart, data.size)
                    (if (compressed) inflate(body) else body).toString(Charsets.UTF_8)
                }
                else -> null
            }
        } catch (e: Exception) {
            // Corrupt chunk data, such as a bad deflate stream, gives null, so the scan moves on
            // to later chunks.
            null
        }
    }

    private fun ByteArray.indexOf(value: Byte, from: Int = 0): Int =
        (from until size).firstOrNull { this[it] == value } ?: -1

    private fun inflate(data: ByteArray): ByteArray = InflaterInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
}
