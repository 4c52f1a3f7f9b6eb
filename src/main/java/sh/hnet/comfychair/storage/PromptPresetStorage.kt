package sh.hnet.comfychair.storage

import android.content.Context
import androidx.core.content.edit
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.model.PromptPreset
import sh.hnet.comfychair.model.ScreenType

/**
 * The prompt library: every preset of every screen, stored as one JSON array in private
 * preferences. [changes] ticks on each write, so open lists can reload.
 */
class PromptPresetStorage(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getAll(): List<PromptPreset> = runCatching {
        val array = JSONArray(prefs.getString(KEY_PRESETS, "[]"))
        (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let(::fromJson) }
    }.getOrDefault(emptyList())

    fun getPresetsForScreen(screenType: ScreenType): List<PromptPreset> =
        getAll().filter { it.screenType == screenType }

    /** The tags used on [screenType]'s presets, sorted, each once. */
    fun getTagsForScreen(screenType: ScreenType): List<String> =
        getPresetsForScreen(screenType).flatMap { it.tags }.distinct().sortedBy { it.lowercase() }

    /** True when another preset of [screenType] (not [excludeId]) has [name], ignoring case. */
    fun isNameTaken(name: String, screenType: ScreenType, excludeId: String?): Boolean =
        getPresetsForScreen(screenType).any { it.id != excludeId && it.name.equals(name.trim(), ignoreCase = true) }

    /** Adds [preset], or replaces the preset with its id. */
    fun save(preset: PromptPreset) {
        val all = getAll()
        write(if (all.none { it.id == preset.id }) all + preset else all.map { if (it.id == preset.id) preset else it })
    }

    fun delete(id: String) {
        write(getAll().filterNot { it.id == id })
    }

    fun clearAll() {
        prefs.edit { clear() }
        notifyChanged()
    }

    private fun write(presets: List<PromptPreset>) {
        prefs.edit { putString(KEY_PRESETS, JSONArray(presets.map(::toJson)).toString()) }
        notifyChanged()
    }

    private fun toJson(preset: PromptPreset) = JSONObject()
        .put("id", preset.id)
        .put("name", preset.name)
        .put("prompt", preset.prompt)
        .put("tags", JSONArray(preset.tags))
        .put("isFavorite", preset.isFavorite)
        .put("screenType", preset.screenType.name)

    private fun fromJson(json: JSONObject): PromptPreset? {
        val screenType = runCatching { ScreenType.valueOf(json.optString("screenType")) }.getOrNull() ?: return null
        val tags = json.optJSONArray("tags")
        return PromptPreset(
            id = json.optString("id").ifEmpty { return null },
            name = json.optString("name"),
            prompt = json.optString("prompt"),
            tags = (0 until (tags?.length() ?: 0)).map { tags!!.optString(it) },
            isFavorite = json.optBoolean("isFavorite"),
            screenType = screenType,
        )
    }

    companion object {
        const val PREFS_NAME = "PromptPresets"
        private const val KEY_PRESETS = "presets"

        private val _changes = MutableStateFlow(0L)

        /** Ticks whenever the stored presets change. */
        val changes: StateFlow<Long> = _changes.asStateFlow()

        fun newId(): String = UUID.randomUUID().toString()

        /** Tells the open lists that the presets changed outside this class (e.g. a restored backup). */
        fun notifyChanged() {
            _changes.value++
        }
    }
}
