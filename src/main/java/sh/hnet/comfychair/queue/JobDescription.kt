package sh.hnet.comfychair.queue

/**
 * A generation job's [prompt] together with its [workflow].
 */
data class JobDescription(val prompt: String, val workflow: String)
