/*
 * Holds the library page state in one StateFlow that every handler changes by copy, and sends
 * one-off requests (toasts, editor launch, export file picker) through an unbounded channel.
 * Import runs in a fixed order. onFileSelected or beginImport opens the dialog, and the user sets
 * type and name. proceedWithImport then checks nodes and builds the field mapping, and a
 * LaunchEditor event hands a PendingWorkflowUpload to the mapping editor, which ends in
 * completeImport or cancelMapping. Row actions follow one pattern: an on… call opens a dialog from
 * a workflow, change calls edit its fields, and confirm… checks the name and launches the suspend
 * work in viewModelScope. Messages need the context that attach stores, so the context-taking
 * calls attach first.
 */
package sh.hnet.comfychair.viewmodel

import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import sh.hnet.comfychair.ComfyUIClient
import sh.hnet.comfychair.R
import sh.hnet.comfychair.WorkflowManager
import sh.hnet.comfychair.WorkflowManager.Workflow
import sh.hnet.comfychair.WorkflowType
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.util.AppError
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.util.FieldMappingAnalyzer
import sh.hnet.comfychair.workflow.LitegraphConverter
import sh.hnet.comfychair.workflow.NodeTypeRegistry
import sh.hnet.comfychair.workflow.PendingWorkflowUpload
import sh.hnet.comfychair.workflow.WorkflowParser

/** The three files a workflow exports to: the app's own format, ComfyUI's UI format and its API format. */
enum class ExportFormat { INTERNAL, UI, API }

/** The workflow library: the lists by type, the import steps and the dialogs of the row actions. */
data class WorkflowManagementUiState(
    val filter: WorkflowFilter = WorkflowFilter.ALL,
    val ttiWorkflows: List<Workflow> = emptyList(),
    val itiEditingWorkflows: List<Workflow> = emptyList(),
    val itiInpaintingWorkflows: List<Workflow> = emptyList(),
    val ttvWorkflows: List<Workflow> = emptyList(),
    val itvWorkflows: List<Workflow> = emptyList(),
    val v2vWorkflows: List<Workflow> = emptyList(),
    // Import
    val importJson: String? = null,
    val pendingWorkflowUpload: PendingWorkflowUpload? = null,
    val litegraphConversionWarnings: List<String> = emptyList(),
    val showImportDialog: Boolean = false,
    val importSelectedType: WorkflowType? = null,
    val importName: String = "",
    val importNameError: String? = null,
    val importDescription: String = "",
    val importFileName: String? = null,
    val isValidatingNodes: Boolean = false,
    val showMissingNodesDialog: Boolean = false,
    val missingNodes: List<String> = emptyList(),
    val showMissingFieldsDialog: Boolean = false,
    val missingFields: List<String> = emptyList(),
    // Row actions
    val showDuplicateDialog: Boolean = false,
    val duplicatingWorkflow: Workflow? = null,
    val duplicateNewName: String = "",
    val duplicateNewDescription: String = "",
    val duplicateNameError: String? = null,
    val isExistingEditDialog: Boolean = false,
    val editingWorkflow: Workflow? = null,
    val editNewName: String = "",
    val editNewDescription: String = "",
    val editNameError: String? = null,
    val pendingExportWorkflow: Workflow? = null,
    val exportFormat: ExportFormat? = null,
    val deletingWorkflow: Workflow? = null,
)

/**
 * Backs the workflows settings page, the workflow detail page and the server import page. One-off
 * events go through [pageEvents], which the page in front collects.
 */
class WorkflowManagementViewModel : ViewModel() {

    // Changed only through update with copy, which applies each change atomically, so two handlers
    // racing never lose each other's fields.
    internal val _uiState = MutableStateFlow(WorkflowManagementUiState())
    val uiState: StateFlow<WorkflowManagementUiState> = _uiState.asStateFlow()

    // Unbounded, so trySend in emitEvent never fails for lack of room; receiveAsFlow gives each
    // event to one collector only, and events sent while no page collects wait in the channel.
    private val events = Channel<WorkflowManagementEvent>(Channel.UNLIMITED)
    val pageEvents: Flow<WorkflowManagementEvent> = events.receiveAsFlow()

    /** Set by the first call that brings a context; resolves the messages of reports. */
    internal var applicationContext: Context? = null
        private set

    // The collection lives as long as viewModelScope, so the lists follow library changes until
    // the ViewModel is cleared.
    init {
        // Every change of the library (also from the editor) reloads the lists.
        viewModelScope.launch { WorkflowManager.workflowsVersion.collect { loadWorkflows() } }
    }

    fun loadWorkflows() {
        // Read once and split by type with filter, so each list keeps the library's order.
        val all = WorkflowManager.getAllWorkflows()
        fun of(type: WorkflowType) = all.filter { it.type == type }
        _uiState.update {
            it.copy(
                ttiWorkflows = of(WorkflowType.TTI),
                itiEditingWorkflows = of(WorkflowType.ITI_EDITING),
                itiInpaintingWorkflows = of(WorkflowType.ITI_INPAINTING),
                ttvWorkflows = of(WorkflowType.TTV),
                itvWorkflows = of(WorkflowType.ITV),
                v2vWorkflows = of(WorkflowType.V2V),
            )
        }
    }

    fun onFilterChange(filter: WorkflowFilter) = _uiState.update { it.copy(filter = filter) }

    internal fun emitEvent(event: WorkflowManagementEvent) {
        // The result of trySend is not checked.
        events.trySend(event)
    }

    /** Reports a failure with [messageRes] and the error's message as its details. */
    internal fun reportFailure(@StringRes messageRes: Int, error: Throwable?) {
        // Before attach there is no context to resolve the text, so the failure becomes a toast
        // event with the same resource and the error itself is not shown.
        val context = applicationContext ?: return emitEvent(WorkflowManagementEvent.ShowToast(messageRes))
        AppErrors.report(AppError(context.getString(messageRes), details = listOfNotNull(error?.message)))
    }

    /** Gives the view model the application context for its messages (the pages call it first). */
    fun attach(context: Context) {
        // Only the application context is kept, so holding it here does not keep an Activity
        // alive.
        applicationContext = context.applicationContext
    }

    /** The error for [name] when another workflow than [exceptId] already has it. */
    private fun nameError(name: String, exceptId: String? = null): String? =
        applicationContext?.getString(R.string.error_name_taken)?.takeIf {
            // Names clash after trimming and ignoring case: "My Flow " is taken by "my flow". With
            // no exceptId every workflow counts. Before attach getString cannot run, so the result
            // is null and no clash is reported.
            WorkflowManager.getAllWorkflows().any { wf -> wf.id != exceptId && wf.name.trim().equals(name.trim(), ignoreCase = true) }
        }

    // --- Import ---

    /** A workflow file picked on the device. */
    fun onFileSelected(context: Context, uri: Uri) {
        attach(context)
        // A file that cannot be read becomes an empty string, which beginImport then rejects as
        // invalid JSON.
        val json = runCatching { readJsonContent(context, uri) }.getOrDefault("")
        val fileName = queryDisplayName(context, uri) ?: uri.lastPathSegment.orEmpty()
        // The name drops folders and a lowercase .json suffix: "exports/flux.json" gives the name
        // "flux" while the origin keeps "exports/flux.json".
        beginImport(json, fileName, fileName.substringAfterLast('/').removeSuffix(".json"))
    }

    /** Opens the import dialog for [json] (API, UI or app format); [origin] names where it came from. */
    fun beginImport(json: String, origin: String, name: String) {
        // Only checks that the text parses as a JSON object, so a top-level array fails too; which
        // format it is gets sorted out later in proceedWithImport.
        if (runCatching { JSONObject(json) }.isFailure) {
            return reportFailure(R.string.error_workflow_invalid_json, null)
        }
        // Resets the type, name error, description and old conversion notes so nothing from an
        // earlier import carries over.
        _uiState.update {
            it.copy(
                importJson = json,
                showImportDialog = true,
                importSelectedType = null,
                importName = name,
                importNameError = null,
                importDescription = "",
                importFileName = origin,
                litegraphConversionWarnings = emptyList(),
            )
        }
    }

    fun onImportTypeSelected(type: WorkflowType) = _uiState.update { it.copy(importSelectedType = type) }

    fun onImportNameChange(name: String) = _uiState.update { it.copy(importName = name, importNameError = null) }

    fun onImportDescriptionChange(description: String) = _uiState.update { it.copy(importDescription = description) }

    // Only the dialog, its JSON, the validation flag and the notes are dropped;
    // pendingWorkflowUpload is left as it is.
    fun cancelImport() = _uiState.update {
        it.copy(importJson = null, showImportDialog = false, isValidatingNodes = false, litegraphConversionWarnings = emptyList())
    }

    /**
     * Checks the workflow against the server's node catalogue, then opens the field mapping. A UI-format
     * file is converted first; its conversion notes are told once the import completes.
     */
    fun proceedWithImport(context: Context, client: ComfyUIClient?) {
        attach(context)
        val state = _uiState.value
        // Without JSON or a chosen type the call does nothing.
        val json = state.importJson ?: return
        val type = state.importSelectedType ?: return
        // A taken name stops the import before any network call.
        nameError(state.importName)?.let { error -> return _uiState.update { it.copy(importNameError = error) } }
        // Every path below sets this back to false: the fetch failure and, after the background
        // work, both its success and its failure.
        _uiState.update { it.copy(isValidatingNodes = true) }
        viewModelScope.launch {
            // A missing client is treated like a failed fetch.
            val objectInfo = client?.let { fetchObjectInfo(it) }
            if (objectInfo == null) {
                _uiState.update { it.copy(isValidatingNodes = false) }
                return@launch reportFailure(R.string.error_workflow_fetch_nodes_failed, null)
            }
            val registry = NodeTypeRegistry.fromObjectInfo(objectInfo, 0)
            // Parsing, conversion and mapping run on the Default dispatcher. runCatching turns any
            // throw in them into a failed Result, including getOrThrow on the class type list.
            val prepared = withContext(Dispatchers.Default) {
                runCatching {
                    val root = JSONObject(json)
                    // The UI format has a nodes array; the app format has a nodes object and an
                    // API prompt has none, so both of those pass through unconverted.
                    val converted = if (root.optJSONArray("nodes") != null) {
                        LitegraphConverter(registry::getNodeDefinition).convert(root)
                    } else {
                        null
                    }
                    val content = converted?.workflow?.toString() ?: json
                    // Class types the server does not know, sorted for the dialog. The field
                    // mapping needs every node's definition, so it is only built when none is
                    // missing.
                    val missing = WorkflowManager.extractClassTypes(content).getOrThrow()
                        .filter { registry.getNodeDefinition(it) == null }.sorted()
                    val mapping = if (missing.isEmpty()) {
                        FieldMappingAnalyzer.createFieldMappingState(context, WorkflowParser(true).parse(content), type, registry)
                    } else {
                        null
                    }
                    Triple(content, converted?.notes.orEmpty(), missing to mapping)
                }
            }
            _uiState.update { it.copy(isValidatingNodes = false) }
            // A failure reports the import error with the throwable's message as details.
            val (content, notes, check) = prepared.getOrElse { return@launch reportFailure(R.string.error_workflow_import, it) }
            val (missing, mapping) = check
            // Missing nodes are shown before any mapping problem; otherwise the unmapped required
            // fields are listed by display name.
            when {
                missing.isNotEmpty() ->
                    _uiState.update { it.copy(showMissingNodesDialog = true, missingNodes = missing) }
                mapping == null || !mapping.allRequiredFieldsMapped ->
                    _uiState.update {
                        it.copy(showMissingFieldsDialog = true, missingFields = mapping?.unmappedRequiredFields.orEmpty().map { f -> f.displayName })
                    }
                else -> {
                    // Name and description are trimmed only here; content is the converted JSON
                    // when there was a conversion.
                    val pending = PendingWorkflowUpload(state.importName.trim(), state.importDescription.trim(), content, type, mapping)
                    _uiState.update {
                        // The conversion notes wait in state until completeImport passes them on
                        // or cancelMapping clears them.
                        it.copy(showImportDialog = false, importJson = null, pendingWorkflowUpload = pending, litegraphConversionWarnings = notes)
                    }
                    // The editor answers with completeImport or cancelMapping.
                    emitEvent(WorkflowManagementEvent.LaunchEditor(pending))
                }
            }
        }
    }

    // Wraps the callback: its value, null included, resumes the coroutine. If the callback never
    // runs, the coroutine stays suspended until viewModelScope is cancelled.
    private suspend fun fetchObjectInfo(client: ComfyUIClient): JSONObject? =
        suspendCancellableCoroutine { cont -> client.fetchObjectInfo { cont.resumeWith(Result.success(it)) } }

    fun dismissMissingNodesDialog() = _uiState.update { it.copy(showMissingNodesDialog = false, missingNodes = emptyList()) }

    fun dismissMissingFieldsDialog() = _uiState.update { it.copy(showMissingFieldsDialog = false, missingFields = emptyList()) }

    /** The mapping editor closed without a result: the import is dropped. */
    fun cancelMapping() = _uiState.update { it.copy(pendingWorkflowUpload = null, litegraphConversionWarnings = emptyList()) }

    /** The mapping editor confirmed [mappings] (field key to node id and input) and [customFields]. */
    fun completeImport(mappings: Map<String, Pair<String, String>>, customFields: List<CustomField>?) {
        // State is read before launching, so the pending upload and warnings used are those of
        // this moment.
        val state = _uiState.value
        // After cancelMapping there is no pending upload and the call does nothing.
        val pending = state.pendingWorkflowUpload ?: return
        viewModelScope.launch {
            completeImport(pending, mappings, customFields.orEmpty(), state.litegraphConversionWarnings)
        }
    }

    // --- Row actions ---

    fun onEditWorkflow(workflow: Workflow) = _uiState.update {
        it.copy(
            isExistingEditDialog = true, editingWorkflow = workflow, editNewName = workflow.name,
            editNewDescription = workflow.description, editNameError = null,
        )
    }

    fun onEditNameChange(name: String) = _uiState.update { it.copy(editNewName = name, editNameError = null) }

    fun onEditDescriptionChange(description: String) = _uiState.update { it.copy(editNewDescription = description) }

    fun dismissEditDialog() = _uiState.update { it.copy(isExistingEditDialog = false, editingWorkflow = null) }

    fun confirmEdit(context: Context) {
        attach(context)
        val state = _uiState.value
        val workflow = state.editingWorkflow ?: return
        // Passing the workflow's own id lets it keep its name, while another workflow's name, in
        // any case, is refused.
        nameError(state.editNewName, workflow.id)?.let { error -> return _uiState.update { it.copy(editNameError = error) } }
        // Name and description go on as typed; both are captured before the coroutine starts.
        viewModelScope.launch { confirmEdit(workflow, state.editNewName, state.editNewDescription) }
    }

    fun onDuplicateWorkflow(workflow: Workflow) {
        // Without a context the suggestion is the original name, which confirmDuplicate then
        // reports as taken while the original is still in the library.
        val name = applicationContext?.getString(R.string.label_copy_name, workflow.name) ?: workflow.name
        _uiState.update {
            it.copy(
                showDuplicateDialog = true, duplicatingWorkflow = workflow, duplicateNewName = name,
                duplicateNewDescription = workflow.description, duplicateNameError = null,
            )
        }
    }

    fun onDuplicateNameChange(name: String) = _uiState.update { it.copy(duplicateNewName = name, duplicateNameError = null) }

    fun onDuplicateDescriptionChange(description: String) = _uiState.update { it.copy(duplicateNewDescription = description) }

    fun dismissDuplicateDialog() = _uiState.update { it.copy(showDuplicateDialog = false, duplicatingWorkflow = null) }

    fun confirmDuplicate(context: Context) {
        attach(context)
        val state = _uiState.value
        val workflow = state.duplicatingWorkflow ?: return
        // No exceptId: a duplicate may not share a name with any workflow, the original included.
        nameError(state.duplicateNewName)?.let { error -> return _uiState.update { it.copy(duplicateNameError = error) } }
        viewModelScope.launch { confirmDuplicate(workflow, state.duplicateNewName, state.duplicateNewDescription) }
    }

    /** Asks for the export format of [workflow]. */
    fun onExportWorkflow(workflow: Workflow) = _uiState.update { it.copy(pendingExportWorkflow = workflow, exportFormat = null) }

    /**
     * Picks the format and asks for the file ([WorkflowManagementEvent.LaunchExportFilePicker]). The UI
     * format needs the server's node definitions.
     */
    fun onExportFormatSelected(format: ExportFormat) {
        val workflow = _uiState.value.pendingExportWorkflow ?: return
        // Without the server's node definitions a UI export is refused with a toast and the format
        // stays unset, so the format choice stays open.
        if (format == ExportFormat.UI && !ConnectionManager.nodeTypeRegistry.isPopulated) {
            return emitEvent(WorkflowManagementEvent.ShowToast(R.string.error_export_needs_definitions))
        }
        _uiState.update { it.copy(exportFormat = format) }
        val suffix = when (format) {
            ExportFormat.INTERNAL -> ""
            ExportFormat.UI -> "_ui"
            ExportFormat.API -> "_api"
        }
        // The suggested file name is the workflow name plus the format's suffix: "Flux" as UI
        // gives "Flux_ui.json".
        emitEvent(WorkflowManagementEvent.LaunchExportFilePicker("${workflow.name}$suffix.json"))
    }

    /** The file chosen for the export, or null when the picker was cancelled. */
    fun onExportFileChosen(context: Context, uri: Uri?) {
        attach(context)
        val state = _uiState.value
        val workflow = state.pendingExportWorkflow
        val format = state.exportFormat
        // A cancelled picker, or an export whose workflow or format is no longer set, ends the
        // export by clearing both.
        if (uri == null || workflow == null || format == null) {
            return _uiState.update { it.copy(pendingExportWorkflow = null, exportFormat = null) }
        }
        // The export state is not cleared here.
        viewModelScope.launch { performExport(format, workflow, context, uri) }
    }

    fun dismissExportDialog() = _uiState.update { it.copy(pendingExportWorkflow = null, exportFormat = null) }

    /** Asks before deleting a user workflow; a built-in one goes straight to the library, which refuses it. */
    fun onDeleteWorkflow(workflow: Workflow) {
        // Built-in workflows skip the confirmation dialog.
        if (workflow.isBuiltIn) {
            viewModelScope.launch { deleteWorkflow(workflow) }
        } else {
            _uiState.update { it.copy(deletingWorkflow = workflow) }
        }
    }

    fun confirmDelete() {
        val workflow = _uiState.value.deletingWorkflow ?: return
        // Cleared before launching, so the dialog closes at once whatever the delete does.
        _uiState.update { it.copy(deletingWorkflow = null) }
        viewModelScope.launch { deleteWorkflow(workflow) }
    }

    fun dismissDeleteDialog() = _uiState.update { it.copy(deletingWorkflow = null) }

    /** Shows or hides [workflow] in the generation screens. */
    fun setWorkflowEnabled(workflow: Workflow, enabled: Boolean) = WorkflowManager.setWorkflowEnabled(workflow.id, enabled)
}
