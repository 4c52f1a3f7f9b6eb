package sh.hnet.comfychair.workflow

import org.json.JSONObject
import sh.hnet.comfychair.util.ConnectionValidator

/**
 * Turns a raw parsed [WorkflowGraph] of one nesting level into a prepared one: local registry
 * resolution, output population, missing sockets, layout and edge types.
 */
object WorkflowGraphPreparation {

    /** The most recent local type map, together with the key it was derived from. */
    @Volatile
    private var localTypesCache: Pair<LocalTypesKey, Map<String, NodeTypeDefinition>>? = null

    /** The inputs a level's local type map is derived from. */
    private data class LocalTypesKey(
        val subgraphs: String,
        val promoted: Map<String, List<String>>,
        val ports: Set<String>,
        val version: Int,
    )

    /** Input types whose slots grow at runtime; no socket is synthesized for them. */
    private val GROWING_TYPES = setOf("COMFY_AUTOGROW_V3", "COMFY_DYNAMICGROUP_V3")

    /**
     * The registry used to resolve [graph]'s nodes: the real registry plus, inside a
     * subgraph/group, that level's definitions built from its JSON.
     */
    fun registryFor(graph: WorkflowGraph, registry: NodeTypeRegistry): NodeTypeRegistry =
        registryFor(graph.subgraphs, graph.nodes, registry)

    /**
     * [registryFor] over an explicit [subgraphs] slice and node list. The local type map is
     * cached on the slice, the promoted inputs per class type, the port types and the
     * registry version; a slice that fails to parse yields no local types.
     */
    fun registryFor(
        subgraphs: String?,
        nodes: List<WorkflowNode>,
        registry: NodeTypeRegistry,
    ): NodeTypeRegistry {
        /**
         * Without a subgraph slice this is the top level, so the real registry is returned
         * unchanged and nothing is cached.
         */
        subgraphs ?: return registry
        /**
         * Nodes sharing a class type pool their promoted keys into one list, so one instance's
         * extra promoted input changes that type's key for all of them.
         */
        val promoted = nodes.groupBy { it.classType }.mapValues { (_, group) ->
            group.flatMap { node -> node.inputs.keys.filter { Subgraphs.isPromotedKey(it) } }
        }
        val ports = nodes.mapTo(HashSet()) { it.classType }.filterTo(HashSet(), SubgraphLevels::isPortType)
        /**
         * Including the registry version means a registry update invalidates the cache even when
         * the slice and nodes are unchanged.
         */
        val key = LocalTypesKey(subgraphs, promoted, ports, registry.version)
        /**
         * The cache holds a single entry, so alternating between two levels recomputes on every
         * switch.
         */
        localTypesCache?.let { (cachedKey, cachedTypes) ->
            if (cachedKey == key) return registry.withLocalTypes(cachedTypes)
        }
        /**
         * Malformed JSON or any exception from either builder yields an empty map, which is cached
         * too and not retried until the key changes.
         */
        val types = runCatching {
            val json = JSONObject(subgraphs)
            Subgraphs.nodeTypes(json, promoted, registry::getNodeDefinition) + SubgraphLevels.portTypes(json, ports)
        }.getOrDefault(emptyMap())
        /**
         * Key and types are written as one pair, so a reader never sees types from a different
         * key; concurrent misses may both compute.
         */
        localTypesCache = key to types
        return registry.withLocalTypes(types)
    }

    /**
     * Takes each node's outputs from [registry]. A node the registry doesn't know gets no
     * outputs once the registry is populated, and keeps its parsed outputs otherwise.
     */
    fun populateNodeOutputs(graph: WorkflowGraph, registry: NodeTypeRegistry): WorkflowGraph {
        val serverRegistryPopulated = registry.isPopulated
        val updatedNodes = graph.nodes.map { node ->
            val def = registry.getNodeDefinition(node.classType)
            // A known definition wins even before the registry is populated.
            val outputs = when {
                def != null -> def.outputs
                // Unknown type in a populated registry: no outputs.
                serverRegistryPopulated -> emptyList()
                // No registry data: keep what the parser derived.
                else -> node.outputs
            }
            node.copy(outputs = outputs)
        }
        return graph.copy(nodes = updatedNodes)
    }

    /**
     * Adds an [InputValue.UnconnectedSlot] for each connection-type (or force-input) input the
     * registry declares but the node lacks, so it shows as a pin. Socketless inputs and
     * [GROWING_TYPES] are left out.
     */
    fun addMissingSockets(graph: WorkflowGraph, registry: NodeTypeRegistry): WorkflowGraph {
        val updatedNodes = graph.nodes.map { node ->
            val def = registry.getNodeDefinition(node.classType) ?: return@map node
            val missingSockets = def.inputs.filter { input ->
                !node.inputs.containsKey(input.name) &&
                    !input.socketless &&
                    !GROWING_TYPES.contains(input.type) &&
                    (ConnectionValidator.isConnectionType(input.type) || input.forceInput)
            }
            // Returning the same node skips the copy and the re-sort when nothing was added.
            if (missingSockets.isEmpty()) return@map node
            val added = missingSockets.associate { input ->
                input.name to InputValue.UnconnectedSlot(input.type)
            }
            // Added slots only cover names absent from the node, so no existing value is
            // overwritten; the merged map is then re-sorted.
            node.copy(inputs = sortInputsForLayout(node.inputs + added))
        }
        return graph.copy(nodes = updatedNodes)
    }

    /**
     * Sets each edge's output type from [registry]; the graph is returned unchanged while the
     * registry isn't populated.
     */
    fun resolveEdgeTypes(graph: WorkflowGraph, registry: NodeTypeRegistry): WorkflowGraph {
        if (!registry.isPopulated) return graph
        val resolvedEdges = graph.edges.map { edge ->
            edge.copy(
                slotType = graph.nodes.find { it.id == edge.sourceNodeId }
                    ?.let { registry.getOutputType(it.classType, edge.sourceOutputIndex) },
            )
        }
        return graph.copy(edges = resolvedEdges)
    }

    /**
     * The [NodeTypeDefinition] for each class type present in [graph]'s nodes. Class types
     * without a registry entry are left out.
     */
    fun nodeDefinitions(
        graph: WorkflowGraph,
        registry: NodeTypeRegistry,
    ): Map<String, NodeTypeDefinition> {
        val definitions = LinkedHashMap<String, NodeTypeDefinition>()
        for (node in graph.nodes) {
            if (!definitions.containsKey(node.classType)) {
                // Types without a definition aren't stored, so they are looked up again on each
                // later node.
                registry.getNodeDefinition(node.classType)?.let { definitions[node.classType] = it }
            }
        }
        return definitions
    }

    /**
     * Per-member placed frames (x, y, width, height) — nodes and notes alike — of one nesting
     * level, keyed by member id. A note without a positive height gets its calculated height.
     */
    fun levelPositions(level: JSONObject, registry: NodeTypeRegistry): Map<String, FloatArray> {
        // This runs the full preparation, including layout with no target aspect.
        val graph = prepare(level.toString(), registry)
        val engine = WorkflowLayoutEngine(null)
        // On an id shared by a node and a note, the note's frame wins.
        return graph.nodes.associate { node ->
            node.id to floatArrayOf(node.x, node.y, node.width, node.height)
        } + graph.notes.associate { note ->
            WorkflowNote.noteIdToMemberId(note.id) to floatArrayOf(
                note.x, note.y, note.width,
                note.height.takeIf { it > 0 } ?: engine.calculateNoteHeight(note),
            )
        }
    }

    /**
     * Parses [jsonContent] and runs the full preparation against [registry]: local registry,
     * outputs, missing sockets, layout, then edge types.
     */
    fun prepare(
        jsonContent: String,
        registry: NodeTypeRegistry,
        targetAspect: Float? = null,
    ): WorkflowGraph {
        val parsed = WorkflowParser(false).parse(jsonContent, fileName = "", folderPath = "")
        val prepareRegistry = registryFor(parsed, registry)
        val withOutputs = populateNodeOutputs(parsed, prepareRegistry)
        // Sockets are added before layout so the new pins are present when layout runs.
        val withSockets = addMissingSockets(withOutputs, prepareRegistry)
        return resolveEdgeTypes(WorkflowLayoutEngine(targetAspect).layoutGraph(withSockets), prepareRegistry)
    }
}
