/*
 * Groups five settings objects into one value, and only itiConfig may be left out, defaulting to
 * null.
 */
package sh.hnet.comfychair.ui.components.config

data class BottomSheetConfig(
    val workflow: WorkflowConfig,
    val itiConfig: ItiConfig? = null,
    val models: ModelConfig,
    val parameters: ParameterConfig,
    val lora: LoraConfig,
)
