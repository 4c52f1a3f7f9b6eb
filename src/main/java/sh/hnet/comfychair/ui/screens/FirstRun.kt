package sh.hnet.comfychair.ui.screens

import android.content.Context
import sh.hnet.comfychair.storage.AppSettings
import sh.hnet.comfychair.storage.ServerStorage

/**
 * A single saved server or any stored setting makes isNeeded false.
 */
object FirstRun {

    /** First run: no servers saved and no app settings stored yet. */
    fun isNeeded(context: Context): Boolean =
        ServerStorage(context).getServers().isEmpty() && !AppSettings.hasAnyValue(context)
}
