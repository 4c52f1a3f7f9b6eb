package sh.hnet.comfychair.ui.components.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import sh.hnet.comfychair.R
import sh.hnet.comfychair.workflow.WorkflowConstraintsProvider

/**
 * Reusable row composable for Steps and CFG inputs.
 * Fetches workflow-specific min/max/step/decimalPlaces values
 * from WorkflowConstraintsProvider and passes them to the stepper inputs.
 */
@Composable
fun StepsCfgRow(
    workflowName: String,
    steps: String,
    onStepsChange: (String) -> Unit,
    stepsSuffix: String?,
    stepsEnabled: Boolean,
    cfg: String,
    onCfgChange: (String) -> Unit,
    cfgSuffix: String?,
    cfgEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Limits are looked up per workflow name, so the same field can have a different min, max,
    // step and number of decimal places in each workflow.
    val stepsConstraints = WorkflowConstraintsProvider.rememberConstraints("steps", workflowName)
    // CFG gets its own limits under the "cfg" key, apart from the steps limits.
    val cfgConstraints = WorkflowConstraintsProvider.rememberConstraints("cfg", workflowName)

    // Steps is always side A and CFG side B. Each side keeps its own callback, suffix, enabled
    // flag and limits, so moving one argument to the other side would pair a value with the wrong
    // bounds.
    StepperInputRow(
        valueA = steps,
        labelA = stringResource(R.string.label_steps),
        onSubmitA = onStepsChange,
        suffixA = stepsSuffix,
        enabledA = stepsEnabled,
        minA = stepsConstraints.min,
        maxA = stepsConstraints.max,
        stepA = stepsConstraints.step,
        decimalPlacesA = stepsConstraints.decimalPlaces,
        valueB = cfg,
        labelB = stringResource(R.string.label_cfg),
        onSubmitB = onCfgChange,
        suffixB = cfgSuffix,
        enabledB = cfgEnabled,
        minB = cfgConstraints.min,
        maxB = cfgConstraints.max,
        stepB = cfgConstraints.step,
        decimalPlacesB = cfgConstraints.decimalPlaces,
        modifier = modifier
    )
}
