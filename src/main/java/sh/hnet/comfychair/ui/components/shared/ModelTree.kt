/*
 * Turns flat model path strings into a folder tree for a picker. buildModelTree splits each path
 * into its non-empty segments, and buildLevel groups the segments by their first part recursively.
 * Each Folder gets its full '/' path, and each Leaf keeps its untouched option.
 */
package sh.hnet.comfychair.ui.components.shared

/** The folder part of a model path, with '/' between folders: "sdxl\base\m.safetensors" gives "sdxl/base". */
fun folderPathOf(value: String): String = value.replace('\\', '/').substringBeforeLast('/', "")

/**
 * Builds the folder tree of model paths ('/' or '\' separated). In each folder the subfolders
 * come first, then the files, each in the order of [options]. A leaf keeps its option as given.
 */
fun buildModelTree(options: List<String>): List<ModelTreeNode> = buildLevel(
    options.map { it to it.replace('\\', '/').split('/').filter(String::isNotEmpty) },
    prefix = "",
)

/**
 * LinkedHashMap keeps folders in the order they are first seen. For example, [a/x, b, a/y] gives
 * Folder a with leaves x and y, then Leaf b. Paths with no segments, such as "" or "/", match
 * neither branch and are dropped.
 */
private fun buildLevel(entries: List<Pair<String, List<String>>>, prefix: String): List<ModelTreeNode> {
    val folders = LinkedHashMap<String, MutableList<Pair<String, List<String>>>>()
    val leaves = mutableListOf<ModelTreeNode>()
    for ((option, parts) in entries) {
        when {
            parts.size > 1 -> folders.getOrPut(parts[0]) { mutableListOf() }.add(option to parts.drop(1))
            parts.size == 1 -> leaves += ModelTreeNode.Leaf(parts[0], option)
        }
    }
    return folders.map { (name, children) ->
        val path = if (prefix.isEmpty()) name else "$prefix/$name"
        ModelTreeNode.Folder(name, path, buildLevel(children, path))
    } + leaves
}

/** Whether any option of the tree lies in a folder. */
fun modelTreeHasFolders(tree: List<ModelTreeNode>): Boolean = tree.any { it is ModelTreeNode.Folder }
