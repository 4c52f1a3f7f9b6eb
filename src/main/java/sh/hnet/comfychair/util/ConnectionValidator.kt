package sh.hnet.comfychair.util

import androidx.compose.ui.geometry.Offset
import sh.hnet.comfychair.workflow.InputDefinition
import sh.hnet.comfychair.workflow.InputValue
import sh.hnet.comfychair.workflow.MutableWorkflowGraph
import sh.hnet.comfychair.workflow.NodeTypeDefinition
import sh.hnet.comfychair.workflow.NodeTypeRegistry
import sh.hnet.comfychair.workflow.OutputSlot
import sh.hnet.comfychair.workflow.SlotPosition
import sh.hnet.comfychair.workflow.SubgraphLevels
import sh.hnet.comfychair.workflow.Subgraphs
import sh.hnet.comfychair.workflow.WorkflowLayoutEngine

/**
 * Determines which input/output slots are valid drop targets while dragging a link,
 * based on node type compatibility in the registry.
 */
object ConnectionValidator {

    /**
     * Matched with startsWith, so any type name that begins with this prefix is treated as a
     * matchtype.
     */
    private const val MATCH_TYPE_PREFIX = "COMFY_MATCHTYPE"

    /**
     * Calculate which input slots on other nodes are valid drop targets given an output type.
     */
    fun calculateValidInputSlots(
        graph: MutableWorkflowGraph,
        sourceNodeId: String,
        outputType: String?,
        nodeTypeRegistry: NodeTypeRegistry,
        outputOptions: List<String>? = null,
        fromSubgraphInput: Boolean = false
    ): List<SlotPosition> {
        val slots = mutableListOf<SlotPosition>()

        // The source node is skipped, so a link can never be dropped back onto its own node.
        graph.nodes.forEach { node ->
            if (node.id == sourceNodeId) return@forEach

            // The index is the input's row in the map's entry order and only sets the Y position.
            // The entry order must therefore follow the layout rows. slotIndex stays 0 for inputs.
            node.inputs.entries.forEachIndexed { index, (inputName, value) ->
                // List inputs (ENUM and COMBO) that take links are matched through acceptsListLink.
                val linkableList = linkableList(nodeTypeRegistry.getNodeDefinition(node.classType), inputName)
                // A link-taking list input is settled here either way. A rejected link never falls
                // through to isTypeCompatible, which would accept a null output type.
                if (linkableList != null) {
                    if (acceptsListLink(outputType, outputOptions, linkableList, fromSubgraphInput)) {
                        slots.add(
                            SlotPosition(
                                nodeId = node.id,
                                slotName = inputName,
                                isOutput = false,
                                slotIndex = 0,
                                position = Offset(
                                    node.x,
                                    node.y + WorkflowLayoutEngine.rowCenterY(index)
                                ),
                                dataType = "COMBO"
                            )
                        )
                    }
                    return@forEachIndexed
                }

                // Only inputs already shaped as slots can use the generic type check further down.
                // Other literals can only take a value link.
                val isSlot = value is InputValue.Connection || value is InputValue.UnconnectedSlot

                // Prefer a scalar link (INT/FLOAT/STRING/BOOLEAN) so the input can be
                // dragged out into a primitive value node; otherwise fall back to
                // a regular data-slot drop.
                val valueType = when (value) {
                    is InputValue.Literal -> linkableValueType(node.classType, inputName, nodeTypeRegistry)
                    else -> null
                }
                // Example: an output typed "int" matches valueType "INT" because case is ignored.
                // A "*" output matches any scalar.
                if (valueType != null && acceptsValueLink(outputType, valueType)) {
                    slots.add(
                        SlotPosition(
                            nodeId = node.id,
                            slotName = inputName,
                            isOutput = false,
                            slotIndex = 0,
                            position = Offset(
                                node.x,
                                node.y + WorkflowLayoutEngine.rowCenterY(index)
                            ),
                            dataType = valueType
                        )
                    )
                    return@forEachIndexed
                }
                // A literal that is not value-linkable, or whose type does not match, is never a
                // drop target.
                if (!isSlot) return@forEachIndexed

                // An unconnected slot carries its own type. A connected one looks it up in the
                // registry, which may give null, and a null type accepts any output.
                val slotType = when (value) {
                    is InputValue.UnconnectedSlot -> value.slotType
                    else -> nodeTypeRegistry.getInputType(node.classType, inputName)
                }

                if (isTypeCompatible(outputType, slotType)) {
                    slots.add(
                        SlotPosition(
                            nodeId = node.id,
                            slotName = inputName,
                            isOutput = false,
                            slotIndex = 0,
                            position = Offset(node.x, node.y + WorkflowLayoutEngine.rowCenterY(index)),
                            dataType = slotType
                        )
                    )
                }
            }
        }

        return slots
    }

    /**
     * Calculate which output slots on other nodes are valid drop targets given an input type.
     */
    fun calculateValidOutputSlots(
        graph: MutableWorkflowGraph,
        targetNodeId: String,
        inputType: String?,
        nodeTypeRegistry: NodeTypeRegistry,
        listInput: InputDefinition? = null
    ): List<SlotPosition> {
        val slots = mutableListOf<SlotPosition>()

        graph.nodes.forEach { node ->
            if (node.id == targetNodeId) return@forEach

            node.outputs.forEachIndexed { index, output ->
                val compatible = if (listInput != null) {
                    // Output slots are placed at the node's right edge (x + width), while input
                    // slots sit at its left edge.
                    acceptsListLink(
                        output.type,
                        output.options ?: nodeTypeRegistry.getOutputOptions(node.classType, index),
                        listInput,
                        fromSubgraphInput = SubgraphLevels.isPortNode(node)
                    )
                } else {
                    // With no list input, a null inputType makes every output compatible.
                    isTypeCompatible(output.type, inputType)
                }
                if (compatible) {
                    slots.add(
                        SlotPosition(
                            nodeId = node.id,
                            slotName = output.name,
                            isOutput = true,
                            slotIndex = index,
                            position = Offset(
                                node.x + node.width,
                                node.y + WorkflowLayoutEngine.outputSlotY(node, index)
                            ),
                            dataType = output.type
                        )
                    )
                }
            }
        }

        return slots
    }

    /**
     * True when the input is a selection list: an ENUM or a COMBO.
     */
    fun isList(input: InputDefinition): Boolean =
        input.type == "ENUM" || input.type == "COMBO"

    /**
     * True when a list input can receive a link, i.e. it is not declared `socketless`.
     */
    fun takesListLink(input: InputDefinition): Boolean =
        isList(input) && !input.socketless

    /**
     * True when a link from the given output may land on the given list input.
     *
     * ANY-typed and COMFY_MATCHTYPE outputs are always accepted. COMBO outputs are accepted
     * when they come from a subgraph input or the target declares a combo; otherwise their
     * options must equal the input's options. Any other output type is rejected.
     */
    fun acceptsListLink(
        outputType: String?,
        outputOptions: List<String>?,
        input: InputDefinition,
        fromSubgraphInput: Boolean = false
    ): Boolean {
        // Socketless and non-list inputs never accept a link, whatever the output type.
        if (!takesListLink(input)) return false
        // The output type is uppercased first, so "combo" and lowercase matchtype names still
        // match here.
        return when (val type = outputType?.uppercase()) {
            // An unknown output type is rejected for lists, unlike isTypeCompatible, where null
            // accepts anything.
            null -> false
            "*" -> true
            "COMBO" -> fromSubgraphInput || input.comboDeclared ||
                (outputOptions != null && outputOptions == input.options)
            else -> type.startsWith(MATCH_TYPE_PREFIX)
        }
    }

    /**
     * The scalar type a linkable input could take a value link as
     * (INT/FLOAT/STRING/BOOLEAN, or COMBO for link-taking lists), or null when the
     * input is unknown, promoted, or not value-linkable.
     */
    fun linkableValueType(definition: NodeTypeDefinition?, inputName: String): String? {
        val input = definition?.inputs?.find { it.name == inputName } ?: return null
        // A promoted key is never value-linkable, even when the definition declares the input.
        if (Subgraphs.isPromotedKey(inputName)) return null
        if (isList(input)) {
            // Socketless lists take no link.
            return if (input.socketless) null else "COMBO"
        }
        val type = input.type.uppercase()
        // Example: "float" becomes "FLOAT" and is returned, while "IMAGE" gives null.
        return type.takeIf { it in LINKABLE_VALUE_TYPES }
    }

    fun linkableValueType(classType: String, inputName: String, nodeTypeRegistry: NodeTypeRegistry): String? =
        linkableValueType(nodeTypeRegistry.getNodeDefinition(classType), inputName)

    /** The declared list input when it can take a link, or null. */
    fun linkableList(definition: NodeTypeDefinition?, inputName: String): InputDefinition? =
        definition?.inputs?.find { it.name == inputName }
            ?.takeIf { takesListLink(it) && !Subgraphs.isPromotedKey(inputName) }

    /**
     * COMBO is left out on purpose: list inputs get COMBO through the isList branch instead.
     */
    val LINKABLE_VALUE_TYPES = setOf("INT", "FLOAT", "STRING", "BOOLEAN")

    /**
     * Primitive types a linked value slot can carry: the scalar value types plus COMBO.
     */
    val LINKABLE_SLOT_TYPES = setOf("INT", "FLOAT", "STRING", "BOOLEAN", "COMBO")

    /**
     * Check if an input type is a connection (vs a literal value).
     */
    fun isConnectionType(type: String): Boolean {
        // Example: "IMAGE" is a connection type, while "int" is not, because the check uppercases
        // first.
        return type.uppercase() !in VALUE_TYPES
    }

    // Literal-typed widget value types.
    private val VALUE_TYPES = setOf("INT", "FLOAT", "STRING", "BOOLEAN", "ENUM", "COMBO")

    /**
     * Get all inputs on a node that can accept a connection of the given output type.
     * List inputs use acceptsListLink; literal-typed inputs qualify only when the definition
     * forces them to accept links.
     */
    fun inputsTaking(
        definition: NodeTypeDefinition,
        outputType: String?,
        outputOptions: List<String>? = null,
        fromSubgraphInput: Boolean = false
    ): List<InputDefinition> {
        return definition.inputs.filter { input ->
            if (isList(input)) {
                acceptsListLink(outputType, outputOptions, input, fromSubgraphInput)
            } else {
                (isConnectionType(input.type) || input.forceInput) && isTypeCompatible(outputType, input.type)
            }
        }
    }

    /**
     * Get all outputs on a node that can feed an input: checked against the list input
     * when one is given, otherwise by type compatibility.
     */
    fun outputsFeeding(
        definition: NodeTypeDefinition,
        inputType: String?,
        listInput: InputDefinition?
    ): List<OutputSlot> =
        definition.outputs.filter { output ->
            if (listInput != null) {
                // Definitions carry no subgraph context, so a COMBO output needs either a declared
                // combo or identical options.
                acceptsListLink(output.type, output.options, listInput, fromSubgraphInput = false)
            } else {
                isTypeCompatible(output.type, inputType)
            }
        }

    /**
     * True when an output may link to a value of the given type: ANY and matchtype
     * outputs always, otherwise when the types match ignoring case.
     */
    fun acceptsValueLink(outputType: String?, valueType: String): Boolean =
        outputType != null && (
                outputType == "*" ||
                outputType.startsWith(MATCH_TYPE_PREFIX) ||
                outputType.equals(valueType, ignoreCase = true))

    /**
     * Check if two types are compatible for connection.
     * Unknown (null) types, "*" or matchtype accept any type.
     * Matching types are compatible
     */
    fun isTypeCompatible(outputType: String?, inputType: String?): Boolean {
        // An unknown type on either side is treated as compatible rather than rejected.
        if (outputType == null || inputType == null) {
            return true
        }

        // Wildcard/matchtype types accept any connection
        if (inputType == "*" || outputType == "*" ||
            inputType.startsWith(MATCH_TYPE_PREFIX) ||
            outputType.startsWith(MATCH_TYPE_PREFIX)
        ) {
            return true
        }

        // Example: "image" and "IMAGE" are compatible.
        return inputType.equals(outputType, ignoreCase = true)
    }
}
