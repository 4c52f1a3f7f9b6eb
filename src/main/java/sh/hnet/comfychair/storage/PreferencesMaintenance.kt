package sh.hnet.comfychair.storage

import android.content.Context

/** Preference housekeeping run once at start, off the main thread. */
object PreferencesMaintenance {

    /** Moves the legacy `memoryFirstCache` flag to the media storage mode it stands for. */
    fun performMaintenance(context: Context) {
        val prefs = AppSettings.prefs(context)
        if (!prefs.contains(AppSettings.KEY_LEGACY_MEMORY_FIRST_CACHE)) return
        AppSettings.setMediaStorageMode(
            context,
            MediaStorageMode.migrate(prefs.getBoolean(AppSettings.KEY_LEGACY_MEMORY_FIRST_CACHE, true))
        )
        prefs.edit().remove(AppSettings.KEY_LEGACY_MEMORY_FIRST_CACHE).apply()
    }
}
