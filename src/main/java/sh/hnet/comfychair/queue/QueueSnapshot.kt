package sh.hnet.comfychair.queue

import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.workflow.NodeTypeRegistry

/**
 * The relevant slice of one `GET /queue` response: the prompt ids currently
 * running, the prompt ids sitting in the pending queue (head first), and the
 * prompt text of each queued job, keyed by its id.
 *
 * [prompts] is populated by [QueueSnapshot.parseWithPrompts]; a job whose
 * prompt could not be extracted has no entry.
 */
data class QueueSnapshot(
    val running: List<String>,
    val pending: List<String>,
    val prompts: Map<String, String> = emptyMap(),
) {
    /** `true` iff this snapshot accounts for [promptId] as running or pending. */
    fun contains(promptId: String): Boolean = promptId in running || promptId in pending

    /**
     * The 1-based pending position of [promptId] — `1` means up next. Null
     * when the prompt is not pending.
     */
    fun positionOf(promptId: String): Int? = pending.indexOf(promptId).takeIf { it >= 0 }?.plus(1)

    companion object {
        /**
         * Reads the running and pending prompt ids. Each list is ordered by the
         * row's execution number (element 0); rows without a prompt id are skipped.
         */
        fun parse(queueJson: JSONObject): QueueSnapshot =
            QueueSnapshot(
                running = ids(queueJson.optJSONArray("queue_running")),
                pending = ids(queueJson.optJSONArray("queue_pending")),
            )

        /**
         * [parse] plus the prompt of every running and pending job, extracted
         * by [JobPrompts] from each row's submit graph.
         */
        fun parseWithPrompts(
            queueJson: JSONObject,
            registry: NodeTypeRegistry? = null,
        ): QueueSnapshot {
            // Running rows are read before pending ones, so if an id appears in both, the pending
            // row's prompt replaces the running one.
            val prompts = buildMap {
                for (field in listOf("queue_running", "queue_pending")) {
                    val array = queueJson.optJSONArray(field) ?: continue
                    for (index in 0 until array.length()) {
                        val entry = array.optJSONArray(index) ?: continue
                        // A missing id reads as an empty string, so such rows are skipped rather
                        // than keyed under "".
                        val promptId =
                            entry.optString(1).takeIf { it.isNotEmpty() }
                                ?: continue
                        val payload = entry.optJSONObject(2)
                        val prompt =
                            if (registry != null) {
                                JobPrompts.of(promptId, payload, registry)
                            } else {
                                JobPrompts.of(promptId, payload)
                            }
                        // A null prompt leaves no entry, so callers must treat a missing key as
                        // "prompt unknown".
                        prompt?.let { put(promptId, it) }
                    }
                }
            }
            // The id lists come from the sorted parse, while the prompts map is keyed by id and
            // carries no order.
            return parse(queueJson).copy(prompts = prompts)
        }

        private fun ids(entries: JSONArray?): List<String> {
            // A null array yields an empty range, and rows that are not arrays are dropped.
            val rows = (0 until (entries?.length() ?: 0)).mapNotNull { entries?.optJSONArray(it) }
            return rows
                .mapNotNull { row ->
                    val promptId = row.optString(1).takeIf { it.isNotEmpty() }
                    // A missing or non-numeric execution number becomes Double.MAX_VALUE, sorting
                    // that row last. sortedBy is stable, so ties keep server order.
                    promptId?.let { row.optDouble(0, Double.MAX_VALUE) to it }
                }
                .sortedBy { (executionNumber, _) -> executionNumber }
                .map { (_, promptId) -> promptId }
        }

        /** The submit-graph JSON of [promptId] if it is right now pending, else null. */
        fun pendingPrompt(queueJson: JSONObject, promptId: String): JSONObject? {
            val pending = queueJson.optJSONArray("queue_pending") ?: return null
            for (index in 0 until pending.length()) {
                val entry = pending.optJSONArray(index) ?: continue
                // Only pending rows are searched, so a running job returns null. The first
                // matching row wins.
                if (entry.optString(1) == promptId) {
                    return entry.optJSONObject(2)
                }
            }
            return null
        }
    }
}
