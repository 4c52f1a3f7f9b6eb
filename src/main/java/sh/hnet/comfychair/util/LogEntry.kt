/*
 * Holds one log record and renders its epoch-millisecond timestamp in the device's default time
 * zone, either as a time of day for display or as a full date and time for export. Locale.ROOT
 * keeps the digits and separators the same on every device.
 */
package sh.hnet.comfychair.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One line of the debug log: when it was written, its level, the tag and the (already redacted)
 * message.
 */
data class LogEntry(
    val timestamp: Long,
    val level: Level,
    val tag: String,
    val message: String
) {
    /**
     * The letter is what format() puts before the tag, as in "W/tag: message".
     */
    enum class Level(val letter: Char) { DEBUG('D'), INFO('I'), WARN('W'), ERROR('E') }

    /** Wall-clock time of the entry, e.g. "14:03:07.512". */
    val time: String
        get() = SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(Date(timestamp))

    /** The entry as one export line: date, time, level letter, tag and message. */
    fun format(): String =
        "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date(timestamp))} " +
            "${level.letter}/$tag: $message"
}
