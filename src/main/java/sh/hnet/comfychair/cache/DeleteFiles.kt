/*
 * Deletes each listed file in turn; an empty list does nothing.
 */
package sh.hnet.comfychair.cache

import java.io.File

internal suspend fun deleteFiles(files: List<File>) {
    for (file in files) file.delete()
}
