package sh.hnet.comfychair.ui.components

import sh.hnet.comfychair.workflow.NodeBrowserTree
import sh.hnet.comfychair.workflow.NodeTypeDefinition

/**
 * One visible row of the flattened node browser tree.
 */
private sealed interface BrowserRow {
    /**
     * Each row kind adds its own prefix to the key, so a section, folder and node built from the
     * same text never produce equal keys.
     */
    val key: String

    data class Section(val title: String) : BrowserRow {
        override val key: String = "section_$title"
    }

    data class Folder(
        val folder: NodeBrowserTree.Folder,
        val depth: Int,
        val open: Boolean,
        val index: Int,
        val size: Int,
    ) : BrowserRow {
        override val key: String = "folder_${folder.key}"
    }

    /**
     * @param group tag included in the row key, so the same node shown
     *   under several groups keeps distinct keys.
     */
    data class Node(
        val node: NodeTypeDefinition,
        val depth: Int,
        val index: Int,
        val size: Int,
        val group: String,
    ) : BrowserRow {
        override val key: String = "node_${group}_${node.classType}"
    }
}
