package sh.hnet.comfychair.ui.components

/** Resolved validation messages, passed in so the form state needs no context. */
class ServerFormMessages(
    val required: String,
    val invalidHostname: String,
    val invalidPort: String,
    val nameTaken: String,
)
