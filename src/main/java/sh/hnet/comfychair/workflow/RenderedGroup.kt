/*
 * Pairs a group with its computed frame; id and title just read through to the group.
 */
package sh.hnet.comfychair.workflow

/** A group with the frame it is drawn in, around its members, in graph units. */
data class RenderedGroup(
    val group: WorkflowGroup,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    val id: Int get() = group.id
    val title: String get() = group.title
}
