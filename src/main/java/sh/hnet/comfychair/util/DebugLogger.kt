/*
 * Records tagged log lines into a bounded observable list while logging is enabled. The enabled
 * flag is loaded from the settings at start and changed with setEnabled. Appends, clears and
 * exports all lock on the object, so the list is never trimmed in the middle of an export.
 */
package sh.hnet.comfychair.util

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import sh.hnet.comfychair.storage.AppSettings

/**
 * The in-app debug log. Nothing is recorded unless it is enabled (Settings → Debug log, persisted
 * through [AppSettings]); [entries] is the observable list the log viewer shows, holding at most
 * [MAX_ENTRIES] lines. Callers pass messages that are already redacted with [Obfuscator].
 */
object DebugLogger {

    /**
     * Once this cap is exceeded, the oldest entries are dropped first.
     */
    private const val MAX_ENTRIES = 2000

    /**
     * Volatile makes a toggle from one thread visible to logging calls on others, because log
     * checks the flag without taking the lock.
     */
    @Volatile
    var isEnabled: Boolean = false
        private set

    /** The recorded entries, oldest first. */
    val entries: SnapshotStateList<LogEntry> = mutableStateListOf()

    /** Applies the persisted setting; called once at start. */
    fun initialize(context: Context) {
        isEnabled = AppSettings.isDebugLoggingEnabled(context)
    }

    /** Turns recording on or off; turning it off drops what was recorded. */
    fun setEnabled(enabled: Boolean) {
        // Disabling clears the list, so re-enabling starts from an empty log.
        isEnabled = enabled
        if (!enabled) clear()
    }

    fun clear() = synchronized(this) { entries.clear() }

    fun d(tag: String, message: String) = log(LogEntry.Level.DEBUG, tag, message)
    fun i(tag: String, message: String) = log(LogEntry.Level.INFO, tag, message)
    fun w(tag: String, message: String) = log(LogEntry.Level.WARN, tag, message)
    fun e(tag: String, message: String) = log(LogEntry.Level.ERROR, tag, message)

    private fun log(level: LogEntry.Level, tag: String, message: String) {
        // When logging is off, a call returns before taking the lock or reading the clock.
        if (!isEnabled) return
        synchronized(this) {
            entries.add(LogEntry(System.currentTimeMillis(), level, tag, message))
            // Trimming keeps the newest entries: with 2,001 entries, removeRange(0, 1) drops only
            // the oldest.
            if (entries.size > MAX_ENTRIES) entries.removeRange(0, entries.size - MAX_ENTRIES)
        }
    }

    /** The whole log as text, one entry a line, for saving to a file. */
    fun exportToString(): String = synchronized(this) {
        entries.joinToString("\n") { it.format() }
    }
}
