/*
 * Opens the workflow editor in one of three modes chosen from the launch intent's extras, loads
 * the view model to match, and turns the view model's one-shot events into an activity result. A
 * mapping-state extra selects import mapping. Otherwise, a workflow id with the edit-structure
 * flag, or no id at all, selects EDIT mode, and an id alone selects GRAPH mode. Every event
 * finishes the activity, so the editor never stays open after it reports.
 */
package sh.hnet.comfychair

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import sh.hnet.comfychair.ui.components.workflow.EditorMode
import sh.hnet.comfychair.ui.screens.WorkflowEditorScreen
import sh.hnet.comfychair.ui.theme.ComfyChairTheme
import sh.hnet.comfychair.viewmodel.WorkflowEditorEvent
import sh.hnet.comfychair.viewmodel.WorkflowEditorViewModel
import sh.hnet.comfychair.workflow.WorkflowMappingState

/**
 * Hosts the workflow editor: a stored workflow's graph and node values ([createIntent]), its
 * structure ([createIntentForEditingExisting]; a new workflow when [createIntent] has no id), or the
 * field mapping of a workflow being imported ([createIntentForMapping]), which answers
 * [RESULT_OK][Activity.RESULT_OK] with [RESULT_MAPPINGS] and [RESULT_CUSTOM_FIELDS].
 */
class WorkflowEditorActivity : ComponentActivity() {

    private val viewModel: WorkflowEditorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Mapping takes precedence: when this extra is present, the workflow id and structure flag
        // are ignored.
        val mapping = intent.getStringExtra(EXTRA_MAPPING_STATE)
        if (mapping != null) {
            viewModel.loadForMapping(
                this,
                intent.getStringExtra(EXTRA_WORKFLOW_JSON).orEmpty(),
                intent.getStringExtra(EXTRA_WORKFLOW_NAME).orEmpty(),
                intent.getStringExtra(EXTRA_WORKFLOW_DESCRIPTION).orEmpty(),
                WorkflowMappingState.fromJson(mapping),
            )
        } else {
            // createIntent stores a null id when none is given, so this reads null and a new
            // workflow opens.
            val workflowId = intent.getStringExtra(EXTRA_WORKFLOW_ID)
            // For example: no id gives EDIT for a new workflow, an id with the flag gives EDIT,
            // and an id without it gives GRAPH.
            val edit = workflowId == null || intent.getBooleanExtra(EXTRA_EDIT_STRUCTURE, false)
            viewModel.load(this, workflowId, if (edit) EditorMode.EDIT else EditorMode.GRAPH)
        }
        // repeatOnLifecycle collects only while the activity is started, so an event and the
        // finish it triggers are handled while the activity is visible; the collector restarts on
        // each start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect(::onEvent)
            }
        }
        setContent {
            ComfyChairTheme {
                WorkflowEditorScreen(viewModel)
            }
        }
    }

    /**
     * MappingConfirmed returns both JSON strings, a created or updated workflow returns its id
     * with a toast, and the two cancels set RESULT_CANCELED. Every branch then falls through to
     * finish.
     */
    private fun onEvent(event: WorkflowEditorEvent) {
        when (event) {
            is WorkflowEditorEvent.MappingConfirmed -> setResult(
                RESULT_OK,
                Intent().putExtra(RESULT_MAPPINGS, event.mappingsJson).putExtra(RESULT_CUSTOM_FIELDS, event.customFieldsJson),
            )
            is WorkflowEditorEvent.WorkflowCreated -> saved(event.workflowId)
            is WorkflowEditorEvent.WorkflowUpdated -> saved(event.workflowId)
            WorkflowEditorEvent.MappingCancelled, WorkflowEditorEvent.CreateCancelled -> setResult(RESULT_CANCELED)
        }
        // Runs after every event, so setResult always comes before finish and the caller gets the
        // result just set.
        finish()
    }

    /**
     * The toast is shown by the system, so it stays visible after finish closes the activity.
     */
    private fun saved(workflowId: String) {
        Toast.makeText(this, R.string.msg_workflow_saved, Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK, Intent().putExtra(RESULT_WORKFLOW_ID, workflowId))
    }

    /**
     * The extra keys are private, so callers build intents only through the factory functions
     * below, which keeps the keys and modes consistent.
     */
    companion object {
        private const val EXTRA_WORKFLOW_ID = "workflow_id"
        private const val EXTRA_EDIT_STRUCTURE = "edit_structure"
        private const val EXTRA_WORKFLOW_JSON = "workflow_json"
        private const val EXTRA_WORKFLOW_NAME = "workflow_name"
        private const val EXTRA_WORKFLOW_DESCRIPTION = "workflow_description"
        private const val EXTRA_MAPPING_STATE = "mapping_state"

        /** The mapped fields of an import: field key to {nodeId, inputKey}. */
        const val RESULT_MAPPINGS = "result_mappings"

        /** The custom fields of an import, as [sh.hnet.comfychair.model.CustomFields.toJson] writes them. */
        const val RESULT_CUSTOM_FIELDS = "result_custom_fields"

        /** The id a saved workflow got. */
        const val RESULT_WORKFLOW_ID = "result_workflow_id"

        /** The graph of [workflowId], its node values editable; without an id, a new workflow. */
        fun createIntent(context: Context, workflowId: String? = null): Intent =
            Intent(context, WorkflowEditorActivity::class.java).putExtra(EXTRA_WORKFLOW_ID, workflowId)

        /** The structure of [workflowId] in the editor; saving answers RESULT_OK. */
        fun createIntentForEditingExisting(context: Context, workflowId: String): Intent =
            createIntent(context, workflowId).putExtra(EXTRA_EDIT_STRUCTURE, true)

        /** The field mapping of a workflow being imported. */
        fun createIntentForMapping(
            context: Context,
            workflowJson: String,
            workflowName: String,
            workflowDescription: String,
            mappingState: WorkflowMappingState,
        ): Intent = Intent(context, WorkflowEditorActivity::class.java)
            .putExtra(EXTRA_WORKFLOW_JSON, workflowJson)
            .putExtra(EXTRA_WORKFLOW_NAME, workflowName)
            .putExtra(EXTRA_WORKFLOW_DESCRIPTION, workflowDescription)
            .putExtra(EXTRA_MAPPING_STATE, mappingState.toJson())
    }
}
