/*
 * Shows the import dialogs whenever their flags are set in the view model's UI state, and forwards
 * dialog input and confirmation to the view model. A LaunchEditor page event starts the editor
 * activity for a result. The returned mapping and custom-field extras are parsed and passed to
 * completeImport, and any other result code calls cancelMapping. The other page events either show
 * a toast, go to the caller's onImported, or go to the caller's onOtherEvent.
 */
package sh.hnet.comfychair.ui.components.workflow

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.json.JSONArray
import org.json.JSONObject
import sh.hnet.comfychair.R
import sh.hnet.comfychair.connection.ConnectionManager
import sh.hnet.comfychair.model.CustomFields
import sh.hnet.comfychair.util.AppErrors
import sh.hnet.comfychair.viewmodel.WorkflowManagementEvent
import sh.hnet.comfychair.viewmodel.WorkflowManagementViewModel
import sh.hnet.comfychair.WorkflowEditorActivity

/**
 * Hosts the side effects of a workflow import: the import-details dialog, the workflow-editor
 * (visual mapping) launcher, and the missing-nodes / missing-required-fields dialogs. While the
 * screen is resumed it collects the view model's page events to launch the editor, report an
 * imported workflow id through [onImported] and show toasts; the page's other events go to [onOtherEvent].
 */
@Composable
fun WorkflowImportHost(
    viewModel: WorkflowManagementViewModel,
    onOtherEvent: (WorkflowManagementEvent) -> Unit = {},
    onImported: suspend (String) -> Unit,
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    // The LaunchedEffect below is keyed only on lifecycleOwner, so it is not restarted when the
    // caller passes new lambdas; reading them through these updated-state holders makes the
    // running collector call the latest ones.
    val currentOnImported by rememberUpdatedState(onImported)
    val currentOnOtherEvent by rememberUpdatedState(onOtherEvent)

    // When the result is RESULT_OK but has no mappings extra, neither completeImport nor
    // cancelMapping is called.
    val visualEditorLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val mappingsJson = result.data?.getStringExtra("result_mappings")
            val fieldsJson = result.data?.getStringExtra("result_custom_fields")
            // The custom fields are optional: a missing extra or JSON that fails to parse yields
            // null, and the import still completes with the mappings alone.
            val customFields = fieldsJson?.let {
                runCatching { CustomFields.fromJson(JSONArray(it)) }.getOrNull()
            }
            if (mappingsJson != null) {
                // A malformed mappings string is not rejected here; it can produce a partial or
                // empty map.
                viewModel.completeImport(parseMappingsFromJson(mappingsJson), customFields)
            }
        } else {
            viewModel.cancelMapping()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current

    // Page events are only collected while the screen is resumed.
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle cancels the collector when the screen drops below RESUMED and starts a
        // new one on each resume.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A LaunchEditor event whose pending upload has no mappingState launches nothing.
            viewModel.pageEvents.collect { event ->
                when (event) {
                    is WorkflowManagementEvent.LaunchEditor -> event.pendingUpload.mappingState?.let { state ->
                        visualEditorLauncher.launch(
                            WorkflowEditorActivity.createIntentForMapping(
                                context,
                                event.pendingUpload.jsonContent,
                                event.pendingUpload.name,
                                event.pendingUpload.description,
                                state,
                            )
                        )
                    }
                    is WorkflowManagementEvent.WorkflowImported -> currentOnImported(event.workflowId)
                    is WorkflowManagementEvent.ShowToast -> AppErrors.notify(context, event.messageResId)
                    is WorkflowManagementEvent.LaunchExportFilePicker,
                    is WorkflowManagementEvent.DuplicateCreated,
                    is WorkflowManagementEvent.WorkflowDeleted -> currentOnOtherEvent(event)
                }
            }
        }
    }

    // 1. Import dialog (template + name + description).
    if (uiState.showImportDialog) {
        // isValidating follows node validation, which starts with onConfirm through
        // proceedWithImport.
        WorkflowDetailsDialog(
            titleRes = R.string.title_import_workflow,
            confirmLabelRes = R.string.button_continue,
            selectedType = uiState.importSelectedType,
            onTypeSelected = viewModel::onImportTypeSelected,
            name = uiState.importName,
            onNameChange = viewModel::onImportNameChange,
            nameError = uiState.importNameError,
            description = uiState.importDescription,
            onDescriptionChange = viewModel::onImportDescriptionChange,
            isValidating = uiState.isValidatingNodes,
            onConfirm = { viewModel.proceedWithImport(context, ConnectionManager.clientOrNull) },
            onDismiss = viewModel::cancelImport,
            fileName = uiState.importFileName,
        )
    }

    // 2. Missing-node-types dialog.
    if (uiState.showMissingNodesDialog) {
        MissingNodesDialog(
            missingNodes = uiState.missingNodes,
            onDismiss = viewModel::dismissMissingNodesDialog,
        )
    }

    // 3. Missing-required-fields dialog.
    if (uiState.showMissingFieldsDialog) {
        // The dialog is given the selected template type, so the fields it reports are read
        // against that type.
        MissingFieldsDialog(
            missingFields = uiState.missingFields,
            type = uiState.importSelectedType,
            onDismiss = viewModel::dismissMissingFieldsDialog,
        )
    }
}

/**
 * Expects a JSON object whose keys are field names and whose values hold nodeId and inputKey, e.g.
 * {"prompt":{"nodeId":"6","inputKey":"text"}} becomes "prompt" to ("6", "text").
 */
private fun parseMappingsFromJson(jsonString: String): Map<String, Pair<String, String>> {
    val result = mutableMapOf<String, Pair<String, String>>()
    try {
        val jsonObject = JSONObject(jsonString)
        // Entries are read in the order the keys are iterated; the first entry that is not an
        // object, or that lacks nodeId or inputKey, throws and ends the loop, keeping only the
        // entries stored before it.
        jsonObject.keys().forEach { key ->
            val mapping = jsonObject.getJSONObject(key)
            result[key] = Pair(mapping.getString("nodeId"), mapping.getString("inputKey"))
        }
    } catch (_: Exception) {
        // Malformed mappings JSON: return what was parsed so far.
    }
    // Input that is not a JSON object at all, including an empty string, returns an empty map.
    return result
}
