package sh.hnet.comfychair.ui.components.config

import sh.hnet.comfychair.model.CustomField
import sh.hnet.comfychair.workflow.InputDefinition

/**
 * Pairs a custom field with its optional input definition
 */
data class CustomFieldEntry(
    val field: CustomField,
    val definition: InputDefinition?
)
