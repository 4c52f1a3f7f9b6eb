package sh.hnet.comfychair.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The surfaces one fly-in can travel between. */
class MediaOrigins {
    /**
     * This is a plain map, not snapshot state, so put and remove never trigger recomposition. Only
     * hiddenKey does.
     */
    private val origins = HashMap<String, MediaOrigin>()

    /** The key of the origin currently hidden, or null. */
    var hiddenKey: String? by mutableStateOf(null)

    internal fun put(key: String, origin: MediaOrigin) {
        // Replaces any origin already stored under this key.
        origins[key] = origin
    }

    internal fun remove(key: String) {
        origins.remove(key)
    }

    fun get(key: String): MediaOrigin? = origins[key]
}
