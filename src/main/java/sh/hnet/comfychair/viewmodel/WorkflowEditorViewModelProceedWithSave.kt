package sh.hnet.comfychair.viewmodel

import android.content.Context

import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.workflow.WorkflowGraph

/**
 * Validates the graph against the server's available node types and the
 * required field mappings, then enters mapping mode.
 * A null [availableNodes] means the node types could not be fetched.
 */
internal suspend fun WorkflowEditorViewModel.proceedWithSaveValidation(
    availableNodes: Set<String>?,
    context: Context,
    graph: WorkflowGraph,
    selectedType: WorkflowType,
    name: String,
    description: String
) {
    // Abort before any graph work. Every exit path in this function sets isSaving to false.
    if (availableNodes == null) {
        DebugLogger.e("WorkflowEditor", "proceedWithSave: Failed to fetch available nodes")
        _uiState.value = _uiState.value.copy(
            error = context.getString(R.string.error_workflow_fetch_nodes_failed),
            isSaving = false
        )
        return
    }

    DebugLogger.d("WorkflowEditor", "proceedWithSave: Server has ${availableNodes.size} node types")

    // Get unique class types - handle subgraphs by serializing to API format first
    val classTypes = if (graph.subgraphs == null) {
        // No subgraphs - extract unique class types directly from graph
        graph.nodes.map { it.classType }.toSet()
    } else {
        // Has subgraphs - serialize to API format and extract class types
        WorkflowManager.extractClassTypes(serializer.serializeWithWrapper(graph)).getOrElse { emptySet() }
    }

    // Check for missing nodes
    val missingClassTypes = classTypes.filter { it !in availableNodes }

    // If class-type extraction fails, classTypes is empty and this check passes.
    if (missingClassTypes.isNotEmpty()) {
        DebugLogger.w("WorkflowEditor", "proceedWithSave: Missing nodes: $missingClassTypes")
        _uiState.value = _uiState.value.copy(
            isSaving = false,
            showMissingNodesDialog = true,
            missingClassTypes = missingClassTypes
        )
        return
    }

    // Field mappings are built only after every node type is found on the server.
    DebugLogger.d("WorkflowEditor", "proceedWithSave: All nodes validated, creating field mappings")

    // Build the field mapping state for the selected workflow type
    val fieldMappingState = createFieldMappingStateFromGraph(context, graph, selectedType)

    // Check for unmapped required fields
    if (!fieldMappingState.allRequiredFieldsMapped) {
        // Only the display names go into state, for the unmapped-fields dialog.
        val unmappedNames = fieldMappingState.unmappedRequiredFields.map { it.displayName }
        DebugLogger.w("WorkflowEditor", "proceedWithSave: Unmapped required fields: $unmappedNames")
        _uiState.value = _uiState.value.copy(
            isSaving = false,
            showMissingFieldsDialog = true,
            missingRequiredFields = unmappedNames
        )
        return
    }

    DebugLogger.i("WorkflowEditor", "proceedWithSave: Validation passed, entering mapping mode")

    // Store save data and show mapping UI
    pendingSaveData = WorkflowEditorViewModel.PendingSaveData(name, description, selectedType, graph)
    // pendingSaveData is set before mapping mode opens. canConfirmMapping starts true because
    // unmapped required fields already returned above. Any node selection and the node menu are
    // cleared.
    _uiState.value = _uiState.value.copy(
        isMappingMode = true,
        mappingState = fieldMappingState,
        highlightedNodeIds = calculateHighlightedNodes(fieldMappingState),
        canConfirmMapping = fieldMappingState.allRequiredFieldsMapped,
        isSelectionMode = false,
        selectedNodeIds = emptySet(),
        selectedConnectionIds = emptySet(),
        showNodeMenu = false,
        isSaving = false
    )
}
