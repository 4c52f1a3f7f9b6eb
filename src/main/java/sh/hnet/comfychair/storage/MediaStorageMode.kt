package sh.hnet.comfychair.storage

/**
 * Each key is the stored string for its mode.
 */
enum class MediaStorageMode(val key: String) {
    MEMORY_ONLY("memory_only"),
    MEMORY_PERSISTED("memory_persisted"),
    DEVICE("device");

    companion object {
        /**
         * Returns null when key is null or matches no entry, so callers must choose their own
         * default.
         */
        fun fromKey(key: String?): MediaStorageMode? =
            entries.firstOrNull { it.key == key }

        // memoryFirstCache=true  -> MEMORY_ONLY
        // memoryFirstCache=false -> DEVICE
        fun migrate(memoryFirstCache: Boolean): MediaStorageMode =
            if (memoryFirstCache) MEMORY_ONLY else DEVICE
    }
}
