package sh.hnet.comfychair.workflow

/**
 * A visual group from a workflow JSON: its id, title and the ids of its member nodes.
 */
data class WorkflowGroup(
    val id: Int,
    val title: String,
    val memberNodeIds: Set<String>
)
