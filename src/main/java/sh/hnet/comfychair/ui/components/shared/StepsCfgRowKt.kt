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

    // Steps is always the first field and CFG the second. Each field keeps its own callback, unit,
    // visibility flag and limits, so moving one argument to the other field would pair a value with
    // the wrong bounds.
    StepperInputRow(
        value1 = steps,
        label1 = stringResource(R.string.label_steps),
        onValue1Change = onStepsChange,
        unit1 = stepsSuffix,
        show1 = stepsEnabled,
        min1 = stepsConstraints.min,
        max1 = stepsConstraints.max,
        step1 = stepsConstraints.step,
        decimals1 = stepsConstraints.decimalPlaces,
        value2 = cfg,
        label2 = stringResource(R.string.label_cfg),
        onValue2Change = onCfgChange,
        unit2 = cfgSuffix,
        show2 = cfgEnabled,
        min2 = cfgConstraints.min,
        max2 = cfgConstraints.max,
        step2 = cfgConstraints.step,
        decimals2 = cfgConstraints.decimalPlaces,
        modifier = modifier
    )
}
