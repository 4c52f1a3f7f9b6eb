package sh.hnet.comfychair.cache

import android.content.Context

/**
 * Persist to disk in background.
 */
internal suspend fun persistToDiskInBackground(appContext: Context?) {
    // A null appContext throws NullPointerException here, before anything is persisted.
    MediaStateHolder.persistToDisk(appContext!!)
}
