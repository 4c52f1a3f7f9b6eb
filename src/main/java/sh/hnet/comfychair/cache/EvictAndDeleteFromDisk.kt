/*
 * Deletes this key's server-specific file from the app files directory if it exists, and swallows
 * any exception.
 */
package sh.hnet.comfychair.cache

import android.content.Context

import sh.hnet.comfychair.cache.MediaStateHolder.MediaKey

internal suspend fun evictAndDeleteFromDisk(context: Context, key: MediaKey, serverId: String) {
    try {
        context.getFileStreamPath(key.filename(serverId))?.takeIf { it.exists() }?.delete()
    } catch (_: Exception) {}
}
