/*
 * Returns, unchanged, the file list MediaStateHolder.diskMediaFiles gives for this context.
 */
package sh.hnet.comfychair.cache

import android.content.Context

import java.io.File

internal suspend fun loadDiskMediaFiles(context: Context): List<File> = MediaStateHolder.diskMediaFiles(context)
