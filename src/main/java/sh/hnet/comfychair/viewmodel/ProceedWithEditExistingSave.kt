package sh.hnet.comfychair.viewmodel

import android.content.Context
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.util.DebugLogger
import sh.hnet.comfychair.workflow.WorkflowEditorUiState
import sh.hnet.comfychair.workflow.WorkflowGraph

/**
 * Proceed with saving edits to an existing workflow after validation.
 * Uses WorkflowGraph and generates field mappings dynamically.
 */
internal class ProceedWithEditExistingSave(
    private val availableNodes: Set<String>?,
    private val viewModel: WorkflowEditorViewModel,
    private val graph: WorkflowGraph,
    private val context: Context,
    private val workflowType: WorkflowType,
    private val state: WorkflowEditorUiState,
) {
    /**
     * Checks run in order: node list fetched, every node type on the server, every required field
     * mapped. Each failure clears isSaving, shows one dialog and returns, leaving
     * pendingSaveData untouched.
     */
    fun run() {
        if (availableNodes == null) {
            // availableNodes is null - fetching the node list failed
            DebugLogger.e("WorkflowEditor", "proceedWithEditExistingSave: Failed to fetch available nodes")
            // The fetch failure goes through the missing-import dialog, with its message as the
            // only list entry.
            viewModel._uiState.value = viewModel._uiState.value.copy(
                isSaving = false,
                missingClassTypes = listOf("Failed to fetch available nodes"),
                showMissingNodesDialog = true
            )
            return
        }

        DebugLogger.d(
            "WorkflowEditor",
            "proceedWithEditExistingSave: Server has ${availableNodes.size} node types",
        )

        // Extract all class types used in the (possibly edited) graph
        val usedNodeTypes = if (graph.subgraphs == null) {
            // No subgraphs - use nodes directly
            graph.nodes.map { it.classType }.toSet()
        } else {
            // Subgraphs present - serialize and extract flattened class types
            val json = viewModel.serializer.serializeWithWrapper(graph)
            // If extraction fails the set is empty, so no node counts as missing and validation
            // goes on.
            WorkflowManager.extractClassTypes(json).getOrDefault(emptySet())
        }

        // Check for missing nodes
        val missingNodes = usedNodeTypes.filterNot { availableNodes.contains(it) }

        // Any node type the server lacks stops the save before field mappings are built.
        if (missingNodes.isNotEmpty()) {
            DebugLogger.w("WorkflowEditor", "proceedWithEditExistingSave: Missing nodes: $missingNodes")
            viewModel._uiState.value = viewModel._uiState.value.copy(
                isSaving = false,
                missingClassTypes = missingNodes,
                showMissingNodesDialog = true
            )
            return
        }

        DebugLogger.d("WorkflowEditor", "proceedWithEditExistingSave: All nodes validated, creating field mappings")

        // Create field mapping state from the current graph
        val fieldMappingState = viewModel.createFieldMappingStateFromGraph(context, graph, workflowType)

        // Check if all required fields are mapped
        if (!fieldMappingState.allRequiredFieldsMapped) {
            // Show missing fields dialog
            val missingFieldNames = fieldMappingState.unmappedRequiredFields.map { it.displayName }
            // Unmapped required fields block mapping mode; the dialog lists their display names.
            DebugLogger.w("WorkflowEditor", "proceedWithEditExistingSave: Unmapped required fields: $missingFieldNames")
            viewModel._uiState.value = viewModel._uiState.value.copy(
                isSaving = false,
                showMissingFieldsDialog = true,
                missingRequiredFields = missingFieldNames
            )
            return
        }

        // Reaching here means every required field is mapped, so canConfirmMapping is always true.
        // Name and description stay those of the original workflow.
        DebugLogger.i("WorkflowEditor", "proceedWithEditExistingSave: Validation passed, entering mapping mode")
        // No missing dependencies or fields, enter mapping mode
        viewModel.pendingSaveData =
            WorkflowEditorViewModel.PendingSaveData(
                name = state.originalWorkflowName,
                description = state.originalWorkflowDescription,
                type = workflowType,
                graph = graph
            )
        // Enter mapping mode, clearing any selection
        viewModel._uiState.value = viewModel._uiState.value.copy(
            isMappingMode = true,
            mappingState = fieldMappingState,
            highlightedNodeIds = viewModel.calculateHighlightedNodes(fieldMappingState),
            canConfirmMapping = fieldMappingState.allRequiredFieldsMapped,
            isSelectionMode = false,
            selectedNodeIds = emptySet(),
            selectedConnectionIds = emptySet(),
            isSaving = false
        )
    }
}
