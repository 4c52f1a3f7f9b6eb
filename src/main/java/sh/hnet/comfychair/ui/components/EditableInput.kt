package sh.hnet.comfychair.ui.components

import sh.hnet.comfychair.workflow.InputDefinition
import sh.hnet.comfychair.workflow.Subgraphs

/**
 * One editable input. [definition] is null when no definition is known for this input, leaving just
 * the raw value. [label] is the display name; it defaults to [Subgraphs.displayName] of [name].
 */
data class EditableInput(
    val name: String,
    val definition: InputDefinition?,
    val currentValue: Any?,
    /** The value the input had before editing. */
    val originalValue: Any?,
    val label: String = Subgraphs.displayName(name),
)
