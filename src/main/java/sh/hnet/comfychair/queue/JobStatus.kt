package sh.hnet.comfychair.queue

/** Where one of this app's jobs stands in the server's queue. */
enum class JobStatus { PENDING, EXECUTING }
