package sh.hnet.comfychair.workflow

import java.text.Normalizer
import java.util.Locale

/**
 * Tree of the node catalog used by the workflow node browser.
 *
 * Node types are split into a built-in and an extensions section, then nested into folders
 * by the path segments of their `category`: a category of `loaders` shows one folder, while
 * `latent/video` shows the folders `latent` and `video`.
 *
 * Search does the opposite -- everything is one flat, match-ranked list.
 */
object NodeBrowserTree {
    /** Which top-level section a folder belongs to. */
    enum class Section { BUILT_IN, EXTENSIONS }

    /** What kind of folder this is. */
    enum class Kind { CATEGORY, PACK, API, OTHER }

    /** One container in the tree: a category folder, an API folder, a pack or the "Other" bucket. */
    class Folder(
        val key: String,
        val name: String,
        val kind: Kind,
        val folders: List<Folder>,
        val nodes: List<NodeTypeDefinition>,
    ) {
        /** Number of nodes in this folder and all of its subfolders. */
        val count: Int = nodes.size + folders.sumOf { it.count }
    }

    /** The full tree for the picker: the two sections, plus their total node count. */
    class Tree(val builtIn: List<Folder>, val extensions: List<Folder>) {
        /** Number of nodes in both sections. */
        val count: Int = builtIn.sumOf { it.count } + extensions.sumOf { it.count }

        /**
         * Every top-level folder is built from a non-empty group, so this is true exactly when the
         * tree holds no nodes.
         */
        val isEmpty: Boolean get() = builtIn.isEmpty() && extensions.isEmpty()
    }

    /** Builds the node tree the picker renders. */
    fun build(nodes: List<NodeTypeDefinition>): Tree {
        // partition returns the matching nodes first, so custom nodes go to the extensions
        // section.
        val (extension, builtIn) = nodes.partition { it.isCustom }
        return Tree(topLevel(Section.BUILT_IN, builtIn), topLevel(Section.EXTENSIONS, extension))
    }

    /** Opens a folder, keeping only its open ancestors open alongside it. */
    fun open(openKeys: List<String>, folder: Folder): List<String> =
        openKeys.filter { folder.key.startsWith("$it/") } + folder.key

    /** Closes a folder, taking every folder nested inside it along. */
    fun close(openKeys: List<String>, folder: Folder): List<String> =
        openKeys.filter { it != folder.key && !it.startsWith("${folder.key}/") }

    /** Opens a closed folder or closes an open one. */
    fun toggle(openKeys: List<String>, folder: Folder): List<String> =
        if (folder.key in openKeys) close(openKeys, folder) else open(openKeys, folder)

    /**
     * Normalises a node name for matching: lowercased and diacritic-free, so case and
     * accents don't matter however the user types them.
     */
    fun normalize(text: String): String =
        text.lowercase()
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(MARKS, "")

    /**
     * A match-time view of one node.
     *
     * The fields are normalised once; matching then runs on the prepared text instead of
     * re-normalising every name on every keystroke.
     */
    class Entry(val node: NodeTypeDefinition) {
        val name = normalize(displayNameOf(node))
        val classType = normalize(node.classType)
        val category = normalize(node.category)
        val description = normalize(node.description ?: "")

        /** Everything a query can hit: name, class type, the full category path and the description. */
        val all = "$name $classType $category $description"

        /** The [name] split on whitespace and punctuation, so word starts can be found. */
        val nameWords: List<String> = name.split(WORD_BREAKS)
    }

    /** Prepares the catalog for matching; build once, reuse for every keystroke. */
    fun index(nodes: List<NodeTypeDefinition>): List<Entry> = nodes.map { Entry(it) }

    /** The index sorted by normalised name. */
    fun byName(index: List<Entry>): List<Entry> = index.sortedBy { it.name }

    /**
     * Every catalog node matching [query], best first.
     *
     * All whitespace-separated terms must appear in a node's name, type, category or
     * description. Matching nodes are then ranked by how the whole query matches:
     *
     * 1. its name starts with the query,
     * 2. one of its name words starts with the query (`faster` finds `SeedVR2 FasterVRAM`),
     * 3. its name contains the query (`rmula` finds `Formula`),
     * 4. its type or 5. its category contains the query, or
     * 6. only the separate terms matched.
     *
     * Case and diacritics are ignored, so `cafe` finds `Café Effect`. Ties put stable nodes
     * before deprecated or experimental ones, then sort by name.
     */
    fun search(nodes: List<NodeTypeDefinition>, query: String): List<NodeTypeDefinition> =
        searchIndex(index(nodes), query)

    /** Same as [search], but over an already-prepared [index]. */
    fun searchIndex(index: List<Entry>, query: String): List<NodeTypeDefinition> {
        // Whitespace-only or empty queries return nothing rather than the whole catalog.
        val prepared = normalize(query.trim())
        if (prepared.isEmpty()) return emptyList()
        // Terms match independently and in any order: `vae decode` matches `VAEDecode`, whose
        // class type contains both.
        val terms = prepared.split(WHITESPACE).filter { it.isNotEmpty() }
        return index
            .mapNotNull { entry ->
                if (!terms.all(entry.all::contains)) return@mapNotNull null
                // Tiers test the whole query, spaces included, so a multi-word query usually lands
                // in tier 5 unless the name holds those words together.
                val tier = when {
                    entry.name.startsWith(prepared) -> 0
                    entry.nameWords.any { it.startsWith(prepared) } -> 1
                    entry.name.contains(prepared) -> 2
                    entry.classType.contains(prepared) -> 3
                    entry.category.contains(prepared) -> 4
                    else -> 5
                }
                // The tier travels with the entry so the sort can rank on it before the stability
                // flag and name.
                tier to entry
            }
            .sortedWith(compareBy({ it.first }, { it.second.node.experimental || it.second.node.deprecated }, { it.second.name }))
            .map { it.second.node }
    }

    /**
     * Keys start with the section name, so `BUILT_IN/loaders` and `EXTENSIONS/loaders` stay
     * distinct. open and close rely on the `/` between segments to find ancestors and descendants.
     */
    private fun topLevel(section: Section, nodes: List<NodeTypeDefinition>): List<Folder> {
        val folders = nodes
            .groupBy { segmentsOf(it.category).firstOrNull().orEmpty() }
            .map { (head, grouped) ->
                val kind = when {
                    // A category with no segments groups under "". It becomes the Other folder in
                    // either section, and this check comes first so it wins over the API and pack
                    // cases.
                    head.isEmpty() -> Kind.OTHER
                    // In the extensions section the first segment names a pack, so a pack called
                    // `partner` stays a pack.
                    section == Section.BUILT_IN && head == API_CATEGORY -> Kind.API
                    section == Section.EXTENSIONS -> Kind.PACK
                    else -> Kind.CATEGORY
                }
                // The head segment is dropped here, and the rest of each path becomes the
                // subfolders below.
                folderOf(key = "${section.name}/$head", name = head, kind = kind, items = grouped.map { segmentsOf(it.category).drop(1) to it })
            }
        // Regular folders alphabetically, then the API folder, then "Other" last.
        return folders.sortedWith(compareBy({ it.kind == Kind.API || it.kind == Kind.OTHER }, { it.kind == Kind.OTHER }, { it.name.lowercase() }))
    }

    private fun folderOf(key: String, name: String, kind: Kind, items: List<Pair<List<String>, NodeTypeDefinition>>): Folder {
        // Items with no segments left are this folder's own nodes. A folder can hold both:
        // `latent` and `latent/video` give a `latent` folder with nodes plus a `video` subfolder.
        val (leaves, nested) = items.partition { it.first.isEmpty() }
        val folders = nested
            .groupBy { it.first.first() }
            // Names that differ only in case sort together but stay separate folders.
            .toSortedMap(String.CASE_INSENSITIVE_ORDER.thenBy { it })
            .map { (head, grouped) ->
                folderOf(key = "$key/$head", name = head, kind = Kind.CATEGORY, items = grouped.map { it.first.drop(1) to it.second })
            }
        return Folder(key, name, kind, folders, leaves.map { it.second }.sortedWith(nodeOrder))
    }

    /**
     * Both slash kinds split, and empty segments are dropped: `a//b/` gives `a`, `b`.
     */
    private fun segmentsOf(category: String): List<String> =
        category.split("/", "\\").filter { it.isNotEmpty() }

    /** The node's display name, or its class type when the display name is missing or blank. */
    fun displayNameOf(node: NodeTypeDefinition): String =
        node.displayName?.takeIf { it.isNotBlank() } ?: node.classType

    /** Stable nodes before deprecated or experimental ones, then by display name. */
    private val nodeOrder: Comparator<NodeTypeDefinition> = compareBy<NodeTypeDefinition>(
        { it.experimental || it.deprecated },
        { displayNameOf(it).lowercase() },
    )

    /**
     * The first category segment that marks the API folder in the built-in section.
     */
    private const val API_CATEGORY = "partner"
    /** Combining marks, stripped for diacritic-insensitive matching. */
    private val MARKS = Regex("\\p{Mn}+")
    private val WHITESPACE = Regex("\\s+")
    /**
     * Any run of non-letters and non-digits breaks words: `ksampler (advanced)` splits into
     * `ksampler`, `advanced`.
     */
    private val WORD_BREAKS = Regex("[^\\p{L}\\p{N}]+")
}
