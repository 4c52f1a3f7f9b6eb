package sh.hnet.comfychair.navigation

import android.net.Uri

/** The pages under Settings; [route] is the nav route (a pattern for [WorkflowDetail]). */
sealed class SettingsRoute(val route: String) {
    data object Server : SettingsRoute("settings/server")
    data object Workflows : SettingsRoute("settings/workflows")
    data object ServerImport : SettingsRoute("settings/workflows/server_import")
    data object WorkflowDetail : SettingsRoute("settings/workflow/{workflowId}") {
        /** The route of the detail page of the workflow with [id]. */
        fun of(id: String): String = "settings/workflow/${Uri.encode(id)}"
    }
    data object Connection : SettingsRoute("settings/connection")
    data object Generation : SettingsRoute("settings/generation")
    data object MediaPrivacy : SettingsRoute("settings/media_privacy")
    data object Language : SettingsRoute("settings/language")
    data object WorkflowEditor : SettingsRoute("settings/workflow_editor")
    data object Backup : SettingsRoute("settings/backup")
    data object Cache : SettingsRoute("settings/cache")
    data object DebugLog : SettingsRoute("settings/debug_log")
    data object Reset : SettingsRoute("settings/reset")
    data object About : SettingsRoute("settings/about")
    data object WhatsNew : SettingsRoute("settings/about/whats_new")
    data object License : SettingsRoute("settings/about/license")

    companion object {
        /** Every settings page, in menu order. */
        val all: List<SettingsRoute> by lazy {
            listOf(
                Server, Workflows, ServerImport, WorkflowDetail, Connection, Generation, MediaPrivacy,
                Language, WorkflowEditor, Backup, Cache, DebugLog, Reset, About, WhatsNew, License,
            )
        }
    }
}
