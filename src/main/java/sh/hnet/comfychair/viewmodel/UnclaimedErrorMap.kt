package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.connection.WebSocketMessage

// Bounded insertion-ordered LinkedHashMap: evicts the eldest entry once it holds more than 8 entries
internal class UnclaimedErrorMap : LinkedHashMap<String, WebSocketMessage.ExecutionError>() {
    /**
     * Checked after each insertion; returning true drops the oldest entry, so at most 8 remain.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, WebSocketMessage.ExecutionError>?): Boolean =
        size > 8
}
