package sh.hnet.comfychair.storage

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.WorkflowValidationResult
import sh.hnet.comfychair.model.AuthType
import sh.hnet.comfychair.model.PromptPreset
import sh.hnet.comfychair.model.ScreenType
import sh.hnet.comfychair.model.Server
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.util.Obfuscator

/**
 * Backup files: one JSON object holding the servers (without credentials), the selected server,
 * the user's workflows, the prompt library and the app settings.
 *
 * ```
 * {"format": "comfychair-backup", "version": 1, "servers": [...], "selectedServerId": "...",
 *  "workflows": [...], "prompts": [...], "settings": {...}}
 * ```
 * Restoring replaces each of these stores with the backup's content.
 */
class BackupManager(context: Context) {

    private val context = context.applicationContext

    /** The current state as a backup file's text. */
    fun createBackup(): String {
        val servers = JSONArray()
        ServerStorage(context).getServers().forEach {
            servers.put(
                JSONObject().put("id", it.id).put("name", it.name).put("hostname", it.hostname)
                    .put("port", it.port).put("authType", it.authType.name)
            )
        }
        val workflows = JSONArray(workflowPrefs().getString(WorkflowManager.KEY_USER_WORKFLOWS, null) ?: "[]")
        val prompts = JSONArray()
        PromptPresetStorage(context).getAll().forEach {
            prompts.put(
                JSONObject().put("id", it.id).put("name", it.name).put("prompt", it.prompt)
                    .put("tags", JSONArray(it.tags)).put("isFavorite", it.isFavorite)
                    .put("screenType", it.screenType.name)
            )
        }
        val settings = JSONObject()
        AppSettings.prefs(context).all.forEach { (key, value) -> settings.put(key, value) }
        return JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("servers", servers)
            .put("selectedServerId", ServerStorage(context).getSelectedServerId())
            .put("workflows", workflows)
            .put("prompts", prompts)
            .put("settings", settings)
            .toString(2)
    }

    /** What restoring [json] would bring back, or why it can't be restored. */
    fun check(json: String): BackupCheck {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return BackupCheck.Unreadable
        if (root.optString("format") != FORMAT) return BackupCheck.NotBackup
        if (root.optInt("version", -1) != VERSION) return BackupCheck.UnsupportedVersion
        val servers = root.optJSONArray("servers")?.length() ?: 0
        if (servers == 0) return BackupCheck.NoServers
        return BackupCheck.Valid(
            servers = servers,
            workflows = root.optJSONArray("workflows")?.length() ?: 0,
            prompts = root.optJSONArray("prompts")?.length() ?: 0,
        )
    }

    /**
     * Replaces servers, user workflows, prompts and settings with those of [json]. Workflows
     * that fail validation and prompts of an unknown screen are skipped and named in the result.
     * Credentials of servers that the backup drops are deleted.
     */
    fun restoreBackup(json: String): RestoreResult {
        when (check(json)) {
            is BackupCheck.Valid -> Unit
            BackupCheck.Unreadable -> return RestoreResult.Failure(R.string.error_backup_invalid_json)
            BackupCheck.NotBackup -> return RestoreResult.Failure(R.string.error_backup_not_backup_title)
            BackupCheck.UnsupportedVersion -> return RestoreResult.Failure(R.string.error_backup_unsupported_version)
            BackupCheck.NoServers -> return RestoreResult.Failure(R.string.error_backup_no_servers)
        }
        return try {
            val root = JSONObject(json)
            val serversChanged = restoreServers(root)
            val skippedWorkflows = restoreWorkflows(root.optJSONArray("workflows") ?: JSONArray())
            val skippedPrompts = restorePrompts(root.optJSONArray("prompts") ?: JSONArray())
            restoreSettings(root.optJSONObject("settings") ?: JSONObject())
            DebugLogger.i(TAG, "Backup restored (servers changed: $serversChanged)")
            RestoreResult.Success(serversChanged, skippedWorkflows, skippedPrompts)
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Restore failed: ${Obfuscator.error(e)}")
            RestoreResult.Crashed(e.toString())
        }
    }

    /** Returns whether the server list differs from the one before. */
    private fun restoreServers(root: JSONObject): Boolean {
        val storage = ServerStorage(context)
        val before = storage.getServers()
        val array = root.getJSONArray("servers")
        val servers = (0 until array.length()).map { i ->
            val entry = array.getJSONObject(i)
            Server(
                id = entry.getString("id"),
                name = entry.optString("name"),
                hostname = entry.optString("hostname"),
                port = entry.optInt("port"),
                authType = runCatching { AuthType.valueOf(entry.optString("authType")) }.getOrDefault(AuthType.NONE),
            )
        }
        val credentials = CredentialStorage(context)
        before.forEach {
            storage.deleteServer(it.id)
            if (servers.none { s -> s.id == it.id }) credentials.deleteCredentials(it.id)
        }
        servers.forEach(storage::addServer)
        val selected = root.optString("selectedServerId").takeIf { id -> servers.any { it.id == id } }
        storage.setSelectedServerId(selected ?: servers.first().id)
        return before != servers
    }

    private fun restoreWorkflows(array: JSONArray): List<String> {
        val kept = JSONArray()
        val skipped = mutableListOf<String>()
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            val type = runCatching { WorkflowType.valueOf(entry.optString("type")) }.getOrNull()
            if (type != null && WorkflowManager.validateWorkflow(entry.optString("json"), type) == WorkflowValidationResult.Success) {
                kept.put(entry)
            } else {
                skipped += entry.optString("name")
            }
        }
        workflowPrefs().edit(commit = true) { putString(WorkflowManager.KEY_USER_WORKFLOWS, kept.toString()) }
        return skipped
    }

    private fun restorePrompts(array: JSONArray): List<String> {
        val storage = PromptPresetStorage(context)
        storage.clearAll()
        val skipped = mutableListOf<String>()
        for (i in 0 until array.length()) {
            val entry = array.optJSONObject(i) ?: continue
            val screenType = runCatching { ScreenType.valueOf(entry.optString("screenType")) }.getOrNull()
            val id = entry.optString("id")
            if (screenType == null || id.isEmpty()) {
                skipped += entry.optString("name")
                continue
            }
            val tags = entry.optJSONArray("tags") ?: JSONArray()
            storage.save(
                PromptPreset(
                    id = id,
                    name = entry.optString("name"),
                    prompt = entry.optString("prompt"),
                    tags = (0 until tags.length()).map { tags.optString(it) },
                    isFavorite = entry.optBoolean("isFavorite"),
                    screenType = screenType,
                )
            )
        }
        return skipped
    }

    private fun restoreSettings(settings: JSONObject) {
        AppSettings.prefs(context).edit(commit = true) {
            clear()
            settings.keys().forEach { key ->
                when (val value = settings.get(key)) {
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Number -> putFloat(key, value.toFloat())
                    is String -> putString(key, value)
                }
            }
        }
    }

    private fun workflowPrefs() = context.getSharedPreferences(WorkflowManager.PREFS_NAME, Context.MODE_PRIVATE)

    private companion object {
        const val TAG = "BackupManager"
        const val FORMAT = "comfychair-backup"
        const val VERSION = 1
    }
}
