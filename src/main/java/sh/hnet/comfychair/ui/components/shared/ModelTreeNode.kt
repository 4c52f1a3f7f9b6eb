package sh.hnet.comfychair.ui.components.shared

/**
 * A node in a model directory tree: either a [Folder] with child nodes
 * or a [Leaf] without children.
 */
sealed class ModelTreeNode {
    /**
     * Children may mix folders and leaves; an empty list still makes a Folder.
     */
    data class Folder(
        val name: String,
        val fullPath: String,
        val children: List<ModelTreeNode>,
    ) : ModelTreeNode()

    data class Leaf(val name: String, val fullPath: String) : ModelTreeNode()
}
