package sh.hnet.comfychair.ui.components.config

import android.content.Context

/**
 * Remembers which [OptionsSection]s are expanded, per workflow, so reopening the options sheet
 * (or switching back to a workflow) keeps the groups the user left open. Keyed by workflow id.
 */
object OptionsSectionPrefs {
    /**
     * Renaming this file name makes every saved expansion state read as collapsed.
     */
    private const val PREFS = "OptionsSheetSections"

    /** Whether [section] is expanded for [workflowId]. Sections start collapsed until the user opens them. */
    fun isExpanded(context: Context, workflowId: String, section: OptionsSection): Boolean =
        isExpanded(context, workflowId, section.name)

    /** Persist [section]'s expanded state for [workflowId]. */
    fun setExpanded(context: Context, workflowId: String, section: OptionsSection, expanded: Boolean) =
        setExpanded(context, workflowId, section.name, expanded)

    /**
     * Whether the section stored under the name [section] is expanded for [workflowId]. Sections
     * start collapsed until the user opens them.
     */
    fun isExpanded(context: Context, workflowId: String, section: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("$workflowId:$section", false)

    /** Persist the expanded state stored under the name [section] for [workflowId]. */
    fun setExpanded(context: Context, workflowId: String, section: String, expanded: Boolean) {
        // The enum overloads store the key under section.name, so renaming an OptionsSection
        // constant orphans its saved state. apply() persists in the background, but reads see the
        // new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("$workflowId:$section", expanded).apply()
    }

    /** Forget every saved expansion state. */
    fun clearAll(context: Context) {
        // This wipes the states of every workflow, not just one.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
