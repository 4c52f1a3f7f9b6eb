package sh.hnet.comfychair.workflow

/** An app field a workflow can map: its placeholder key, shown name, and whether it must be mapped. */
data class RequiredField(
    val fieldKey: String,
    val displayName: String,
    val isRequired: Boolean,
)
