package sh.hnet.comfychair.workflow

/**
 * One node of a parsed workflow graph. [inputs] keeps its entry order: input row i of the drawn
 * node is entry i. Size and position are in graph units, set by [WorkflowLayoutEngine].
 */
data class WorkflowNode(
    val id: String,
    val classType: String,
    val title: String,
    val category: NodeCategory,
    val inputs: Map<String, InputValue>,
    val outputs: List<OutputSlot> = emptyList(),
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    /** ComfyUI mode 4: the node is skipped and its inputs pass through. */
    val isBypassed: Boolean = false,
    /** ComfyUI mode 2: the node never runs. */
    val isMuted: Boolean = false,
    /** The class type names a subgraph definition of the workflow. */
    val isSubgraphInstance: Boolean = false,
    /** Whether the workflow gave this node a position of its own (kept by the layout). */
    val hasManualPosition: Boolean = false,
)
