package sh.hnet.comfychair.storage

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.model.AuthType
import sh.hnet.comfychair.model.Server

/**
 * The saved servers and which one is selected (SharedPreferences "ServerStorage"; the list as a
 * JSON array). Credentials are kept apart, in [CredentialStorage].
 */
class ServerStorage(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getServers(): List<Server> {
        val array = runCatching { JSONArray(prefs.getString(KEY_SERVERS, "[]")) }.getOrDefault(JSONArray())
        return (0 until array.length()).mapNotNull { index ->
            val json = array.optJSONObject(index) ?: return@mapNotNull null
            Server(
                id = json.optString("id"),
                name = json.optString("name"),
                hostname = json.optString("hostname"),
                port = json.optInt("port"),
                authType = runCatching { AuthType.valueOf(json.optString("authType")) }.getOrDefault(AuthType.NONE)
            )
        }
    }

    private fun saveServers(servers: List<Server>) {
        val array = JSONArray()
        servers.forEach {
            array.put(
                JSONObject().put("id", it.id).put("name", it.name).put("hostname", it.hostname)
                    .put("port", it.port).put("authType", it.authType.name)
            )
        }
        prefs.edit().putString(KEY_SERVERS, array.toString()).apply()
    }

    fun getServer(id: String): Server? = getServers().find { it.id == id }

    fun addServer(server: Server) = saveServers(getServers() + server)

    fun updateServer(server: Server) = saveServers(getServers().map { if (it.id == server.id) server else it })

    /** Removes the server; a selection of it is cleared. */
    fun deleteServer(id: String) {
        saveServers(getServers().filter { it.id != id })
        if (getSelectedServerId() == id) prefs.edit().remove(KEY_SELECTED).apply()
    }

    fun getSelectedServerId(): String? = prefs.getString(KEY_SELECTED, null)

    fun setSelectedServerId(id: String) {
        prefs.edit().putString(KEY_SELECTED, id).apply()
    }

    /** Whether another server (not [excludeId]) has this name, ignoring case and surrounding spaces. */
    fun isServerNameTaken(name: String, excludeId: String?): Boolean =
        getServers().any { it.id != excludeId && it.name.trim().equals(name.trim(), ignoreCase = true) }

    companion object {
        const val PREFS_NAME = "ServerStorage"
        private const val KEY_SERVERS = "servers"
        private const val KEY_SELECTED = "selected_server_id"
    }
}
