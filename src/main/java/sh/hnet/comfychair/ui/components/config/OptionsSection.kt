package sh.hnet.comfychair.ui.components.config

/**
 * The categories the "More options" sheet groups its fields into. Their expanded state is
 * remembered per workflow by [OptionsSectionPrefs].
 */
enum class OptionsSection { WORKFLOW, QUICK, SAMPLING, MODELS, LORA }
