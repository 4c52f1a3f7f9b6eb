package sh.hnet.comfychair.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own settings (SharedPreferences "AppSettings"): connection, generation, media,
 * viewer, editor and debug-log choices. Servers, credentials and workflow values keep their own
 * stores.
 */
object AppSettings {

    const val PREFS_NAME = "AppSettings"

    private const val KEY_AUTO_CONNECT = "auto_connect"
    private const val KEY_OFFLINE_MODE = "offline_mode"
    private const val KEY_LIVE_PREVIEW = "live_preview"
    private const val KEY_PROMPT_SPELL_CHECK = "prompt_spell_check"
    private const val KEY_DEBUG_LOGGING = "debug_logging"
    private const val KEY_MEDIA_STORAGE_MODE = "media_storage_mode"
    private const val KEY_EDGE_ROUTER = "edge_router"
    private const val KEY_VIEWER_LOOP = "viewer_loop"

    /** The media storage setting's key before media storage modes existed. */
    const val KEY_LEGACY_MEMORY_FIRST_CACHE = "memoryFirstCache"

    const val DEFAULT_EDGE_ROUTER = "hermite"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun flag(context: Context, key: String, default: Boolean) = prefs(context).getBoolean(key, default)

    private fun setFlag(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()

    /** Whether any setting has been stored (false on a first run). */
    fun hasAnyValue(context: Context): Boolean = prefs(context).all.isNotEmpty()

    fun clearAll(context: Context) {
        prefs(context).edit().clear().commit()
    }

    fun isAutoConnectEnabled(context: Context) = flag(context, KEY_AUTO_CONNECT, true)
    fun setAutoConnectEnabled(context: Context, enabled: Boolean) = setFlag(context, KEY_AUTO_CONNECT, enabled)

    fun isOfflineMode(context: Context) = flag(context, KEY_OFFLINE_MODE, false)
    fun setOfflineMode(context: Context, enabled: Boolean) = setFlag(context, KEY_OFFLINE_MODE, enabled)

    fun isLivePreviewEnabled(context: Context) = flag(context, KEY_LIVE_PREVIEW, true)
    fun setLivePreviewEnabled(context: Context, enabled: Boolean) = setFlag(context, KEY_LIVE_PREVIEW, enabled)

    fun isPromptSpellCheckEnabled(context: Context) = flag(context, KEY_PROMPT_SPELL_CHECK, true)
    fun setPromptSpellCheckEnabled(context: Context, enabled: Boolean) =
        setFlag(context, KEY_PROMPT_SPELL_CHECK, enabled)

    fun isDebugLoggingEnabled(context: Context) = flag(context, KEY_DEBUG_LOGGING, false)
    fun setDebugLoggingEnabled(context: Context, enabled: Boolean) = setFlag(context, KEY_DEBUG_LOGGING, enabled)

    fun isViewerLoop(context: Context) = flag(context, KEY_VIEWER_LOOP, true)
    fun setViewerLoop(context: Context, loop: Boolean) = setFlag(context, KEY_VIEWER_LOOP, loop)

    /** The stored mode; memory only when none is stored (see [PreferencesMaintenance] for the legacy key). */
    fun getMediaStorageMode(context: Context): MediaStorageMode =
        MediaStorageMode.fromKey(prefs(context).getString(KEY_MEDIA_STORAGE_MODE, null))
            ?: MediaStorageMode.MEMORY_ONLY

    fun setMediaStorageMode(context: Context, mode: MediaStorageMode) {
        prefs(context).edit().putString(KEY_MEDIA_STORAGE_MODE, mode.key).apply()
    }

    /** The workflow editor's edge style: "hermite" or "bezier". */
    fun getEdgeRouterId(context: Context): String =
        prefs(context).getString(KEY_EDGE_ROUTER, null) ?: DEFAULT_EDGE_ROUTER

    fun setEdgeRouterId(context: Context, id: String) {
        prefs(context).edit().putString(KEY_EDGE_ROUTER, id).apply()
    }
}
