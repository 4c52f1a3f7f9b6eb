/*
 * Stores and reads one flag, whether the node browser shows a list, in a private SharedPreferences
 * file that each call reopens by name.
 */
package sh.hnet.comfychair.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object NodeBrowserPrefs {
    const val PREFS_NAME = "NodeBrowser"
    private const val KEY_LIST_VIEW = "list_view"

    /**
     * Returns false until setListView has stored a value.
     */
    fun isListView(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LIST_VIEW, false)

    fun setListView(context: Context, list: Boolean) {
        prefs(context).edit { putBoolean(KEY_LIST_VIEW, list) }
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
