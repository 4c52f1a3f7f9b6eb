package sh.hnet.comfychair.ui.components

import android.content.Context
import android.content.pm.PackageManager
import java.io.IOException
import sh.hnet.comfychair.BuildConfig
import sh.hnet.comfychair.util.Changelog

/**
 * What's New: release notes read from `assets/whats_new/<locale>.txt` and parsed with
 * [Changelog], plus the bookkeeping that decides when an update notice is staged and
 * whether the current version's notes have been seen.
 *
 * The current version code is 47.
 */
object WhatsNew {

    private const val ASSET_DIR = "whats_new"
    private const val DEFAULT_LOCALE = "en-US"
    private const val PREFS = "WhatsNewPrefs"
    private const val KEY_LAST_RUN = "lastRunVersionCode" // newest versionCode this install has launched
    private const val KEY_SEEN = "seenVersionCode"        // newest versionCode the user has seen notes for
    private const val KEY_NOTICE = "noticeVersionCode"    // update staged but not yet taken
    private const val KEY_LEGACY_SHOWN = "shownVersionCode" // legacy flag; only read for the first-launch decision

    /**
     * Release notes: the raw asset [text] and its parsed [changelog]. The [version] is the
     * changelog's own version, falling back to the app's version name without its `v` prefix.
     */
    class Notes(val text: String, val changelog: Changelog) {
        /**
         * A changelog without its own version shows "0.9.6".
         */
        val version: String get() = changelog.version ?: BuildConfig.VERSION_NAME.removePrefix("v")
    }

    /**
     * Picks and parses release notes from the asset for [context]'s locale. Resolution order:
     * first the asset whose name matches the system locale tag (ignoring case), else the first
     * asset sharing the language code, else [DEFAULT_LOCALE].
     *
     * Returns null when the assets can't be listed or read, or when there is no
     * [DEFAULT_LOCALE] asset.
     */
    fun notes(context: Context): Notes? {
        val available = try {
            context.assets.list(ASSET_DIR)?.map { it.removeSuffix(".txt") } ?: emptyList()
        } catch (e: IOException) {
            return null
        }
        // Without the default asset this returns null even when a locale-specific asset exists.
        if (DEFAULT_LOCALE !in available) return null

        val userLocale = context.resources.configuration.locales.get(0)
        val userTag = userLocale.toLanguageTag()

        val match = available.firstOrNull { it.equals(userTag, ignoreCase = true) }
            ?: available.firstOrNull {
                // Language-only fallback: a "de" tag with no exact match takes the first listed
                // "de-*" asset, in the order the listing returns.
                it.substringBefore('-').equals(userLocale.language, ignoreCase = true)
            }
            ?: DEFAULT_LOCALE

        val text = try {
            context.assets.open("$ASSET_DIR/$match.txt").bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            return null
        }
        val changelog = Changelog.parse(text)
        return Notes(text, changelog)
    }

    /**
     * Called on start: records this launch and, when the version changed since the last
     * recorded launch, stages an update notice if the notes for this version haven't been
     * seen and contain at least one item.
     *
     * A fresh install (no [KEY_LAST_RUN], no [KEY_LEGACY_SHOWN] and no detected update) is
     * treated as already seen, so only later updates produce a notice.
     */
    fun recordStart(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getInt(KEY_LAST_RUN, 0)
        // This version's launch is already recorded, so the notice logic runs at most once per
        // version code.
        if (last == BuildConfig.VERSION_CODE) return

        // The legacy key counts as prior state, so installs that only wrote it are treated as
        // updates.
        val hadState = last != 0 || prefs.contains(KEY_LEGACY_SHOWN)
        // Package timestamps are consulted only when no stored state exists, for example after
        // prefs were cleared.
        val updated = hadState || wasUpdated(context)

        prefs.edit().apply {
            putInt(KEY_LAST_RUN, BuildConfig.VERSION_CODE)
            if (!updated) {
                // Fresh install: treat the current notes as seen.
                putInt(KEY_SEEN, BuildConfig.VERSION_CODE)
            } else if (prefs.getInt(KEY_SEEN, 0) != BuildConfig.VERSION_CODE) {
                // Update with unseen notes: stage a notice only when the notes have items.
                val changelog = notes(context)?.changelog
                // Missing notes or an empty changelog stage nothing, so no empty notice is shown.
                if ((changelog?.itemCount ?: 0) > 0) {
                    putInt(KEY_NOTICE, BuildConfig.VERSION_CODE)
                }
            }
        }.apply()
    }

    /**
     * Returns the release version string when an update notice is staged for this version and
     * its notes haven't been seen yet. The staged notice is consumed either way, so it is
     * returned at most once. Returns null otherwise.
     */
    fun takeUpdateNotice(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getInt(KEY_NOTICE, 0) != BuildConfig.VERSION_CODE) return null
        // The notice is removed before the seen check, so a notice staged for already seen notes
        // is still consumed.
        prefs.edit().remove(KEY_NOTICE).apply()
        if (isSeen(context)) return null
        return notes(context)?.version
    }

    fun isSeen(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_SEEN, 0) == BuildConfig.VERSION_CODE

    /** Marks this version's notes as seen. */
    fun markSeen(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_SEEN, BuildConfig.VERSION_CODE).apply()
    }

    /** True when the installed package changed since its initial install (i.e. an update). */
    private fun wasUpdated(context: Context): Boolean = try {
        val info = context.packageManager.getPackageInfo(
            context.packageName, PackageManager.PackageInfoFlags.of(0)
        )
        info.lastUpdateTime != info.firstInstallTime
    } catch (e: Exception) {
        // Failure takes the fresh-install path, so the current notes are marked seen and no notice
        // is staged.
        false // can't tell - treat as not updated
    }
}
