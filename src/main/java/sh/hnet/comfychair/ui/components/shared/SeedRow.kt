/*
 * Lays out a seed control as one row: a circular random-seed toggle, a numeric stepper field for
 * the seed, and a circular randomize button. The caller owns all state. `randomSeed` and `seed`
 * come in, and every user action goes back out through a callback. The toggle's `onCheckedChange`
 * ignores the new value and calls `onRandomSeedToggle`, so the caller must flip `randomSeed`
 * itself. While `randomSeed` is true, the field and the randomize button are disabled, so a typed
 * or rerolled seed only applies in fixed mode.
 */
package sh.hnet.comfychair.ui.components.shared

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.OutlinedIconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import sh.hnet.comfychair.R
import sh.hnet.comfychair.workflow.WorkflowConstraintsProvider

/**
 * Combined seed input row with random seed toggle and randomize button.
 * Used for generation seed controls.
 */
@Composable
fun SeedRow(
    workflowName: String,
    randomSeed: Boolean,
    onRandomSeedToggle: () -> Unit,
    seed: String,
    onSeedChange: (String) -> Unit,
    onRandomizeSeed: () -> Unit,
    seedError: String?,
    modifier: Modifier = Modifier
) {
    // Seed limits come from the workflow constraints under the key "seed". Its min, max, step and
    // decimalPlaces feed straight into the stepper field, so the accepted range can differ per
    // workflowName.
    val constraints = WorkflowConstraintsProvider.rememberConstraints(
        "seed",
        workflowName
    )

    // Children align on their bottom edges. The field takes all width left over by the two fixed
    // 56 dp buttons through weight(1f).
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Random seed toggle button (left side)
        OutlinedIconToggleButton(
            checked = randomSeed,
            onCheckedChange = { onRandomSeedToggle() },
            modifier = Modifier.size(56.dp),
            shape = CircleShape,
            colors = IconButtonDefaults.outlinedIconToggleButtonColors(
                checkedContainerColor = MaterialTheme.colorScheme.onSurfaceVariant,
                checkedContentColor = MaterialTheme.colorScheme.surface
            ),
            border = BorderStroke(
                width = 1.dp,
                color = if (randomSeed)
                    MaterialTheme.colorScheme.onSurfaceVariant
                else
                    MaterialTheme.colorScheme.outline
            )
        ) {
            // A 120 ms crossfade swaps the icon when randomSeed flips. `isOn` is the state being
            // drawn, which can briefly differ from randomSeed while the animation runs.
            Crossfade(
                targetState = randomSeed,
                animationSpec = androidx.compose.animation.core.tween(durationMillis = 120),
                label = "random-seed-toggle"
            ) { isOn ->
                if (isOn) {
                    // In random mode the dice icon sits on the filled onSurfaceVariant container
                    // set by the checked colors.
                    Icon(
                        imageVector = Icons.Rounded.Casino,
                        contentDescription = stringResource(R.string.label_random_seed)
                    )
                } else {
                    // In fixed mode the lock icon signals that the typed seed is used and the
                    // field is editable.
                    Icon(
                        imageVector = Icons.Rounded.Lock,
                        contentDescription = stringResource(R.string.option_seed_fixed)
                    )
                }
            }
        }

        // Seed input field (center/right)
        NumericStepperField(
            value = seed,
            onValueChange = onSeedChange,
            label = stringResource(R.string.label_seed),
            min = constraints.min,
            max = constraints.max,
            step = constraints.step,
            decimalPlaces = constraints.decimalPlaces,
            error = seedError,
            enabled = !randomSeed,
            modifier = Modifier.weight(1f)
        )

        // Randomize seed button (right side)
        OutlinedIconButton(
            onClick = onRandomizeSeed,
            modifier = Modifier.size(56.dp),
            enabled = !randomSeed,
            shape = CircleShape,
            border = BorderStroke(
                width = 1.dp,
                color = if (randomSeed)
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
                else
                    MaterialTheme.colorScheme.outline
            )
        ) {
            // This button only fires in fixed mode. In random mode it is disabled and its border
            // fades to onSurface at 12% alpha to match.
            Icon(
                imageVector = Icons.Rounded.Refresh,
                contentDescription = stringResource(R.string.label_randomize_seed)
            )
        }
    }
}
