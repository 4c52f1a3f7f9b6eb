/*
 * Walks the MP4 box tree in a byte array. boxes lists the sibling boxes within a range, and
 * extractPromptMetadata finds moov and the candidate meta boxes under it. prompt reads the keys
 * and ilst boxes of one meta and returns the matching item's text. Any out-of-range read throws
 * and is caught, giving null.
 */
package sh.hnet.comfychair.util

import java.nio.ByteBuffer

/**
 * Reads the API prompt JSON from an MP4's metadata: moov/udta/meta (or moov/meta) with handler
 * "mdta", a `keys` box naming "prompt" and the `ilst` item of that (1-based) index, whose `data`
 * box holds the UTF-8 text (the layout ffmpeg writes with `-movflags use_metadata_tags`).
 */
object Mp4MetadataExtractor {
    private const val KEY = "prompt"

    /**
     * start is the first byte after the header and end is the first byte after the box, both
     * absolute offsets into the array.
     */
    private class Box(val type: String, val start: Int, val end: Int)

    private fun boxes(bytes: ByteArray, from: Int, to: Int): List<Box> {
        val buffer = ByteBuffer.wrap(bytes)
        val result = mutableListOf<Box>()
        var pos = from
        /**
         * Each box begins with a 32-bit big-endian size and a four-character type. A size of 1
         * means a 64-bit size follows; a size of 0 means the box runs to the end of the range.
         */
        while (pos + 8 <= to) {
            var size = buffer.getInt(pos).toLong() and 0xFFFFFFFFL
            var header = 8
            if (size == 1L && pos + 16 <= to) {
                size = buffer.getLong(pos + 8)
                header = 16
            } else if (size == 0L) {
                size = (to - pos).toLong()
            }
            // A size smaller than its own header, or one reaching past the range, stops the walk
            // and keeps the boxes read so far.
            if (size < header || pos + size > to) break
            // For example, a box at offset 100 with size 24 gives start 108 and end 124.
            result += Box(String(bytes, pos + 4, 4, Charsets.ISO_8859_1), pos + header, (pos + size).toInt())
            pos = (pos + size).toInt()
        }
        return result
    }

    private fun List<Box>.find(type: String) = firstOrNull { it.type == type }

    fun extractPromptMetadata(bytes: ByteArray): String? = try {
        val moov = boxes(bytes, 0, bytes.size).find("moov")
        val metas = moov?.let { m ->
            val children = boxes(bytes, m.start, m.end)
            // udta/meta is tried before moov/meta.
            listOfNotNull(children.find("udta")?.let { boxes(bytes, it.start, it.end).find("meta") }, children.find("meta"))
        }.orEmpty()
        metas.firstNotNullOfOrNull { prompt(bytes, it) }
    } catch (e: Exception) {
        null
    }

    private fun prompt(bytes: ByteArray, meta: Box): String? {
        // meta is a full box (version and flags before its children) in the MP4 layout, a plain one in QuickTime's.
        val start = if (String(bytes, meta.start + 4, 4, Charsets.ISO_8859_1) == "hdlr") meta.start else meta.start + 4
        val children = boxes(bytes, start, meta.end)
        val keys = children.find("keys") ?: return null
        val ilst = children.find("ilst") ?: return null
        val buffer = ByteBuffer.wrap(bytes)
        // keys is a full box: version and flags take its first 4 bytes and the entry count the
        // next 4. Each entry is then a size, a 4-byte namespace and the key name.
        val count = buffer.getInt(keys.start + 4)
        var pos = keys.start + 8
        var index = -1
        for (i in 1..count) {
            val size = buffer.getInt(pos)
            // An entry's size includes its 8 header bytes, so the name is size-8 bytes at pos+8.
            // The last matching entry wins.
            if (String(bytes, pos + 8, size - 8, Charsets.UTF_8) == KEY) index = i
            pos += size
        }
        if (index < 0) return null
        // The type field of each ilst child holds the 1-based key index as an integer, which is
        // read at start-4.
        val item = boxes(bytes, ilst.start, ilst.end).firstOrNull { buffer.getInt(it.start - 4) == index } ?: return null
        val data = boxes(bytes, item.start, item.end).find("data") ?: return null
        // data: type indicator (4 bytes, 1 = UTF-8), locale (4 bytes), then the value.
        return String(bytes, data.start + 8, data.end - data.start - 8, Charsets.UTF_8)
    }
}
