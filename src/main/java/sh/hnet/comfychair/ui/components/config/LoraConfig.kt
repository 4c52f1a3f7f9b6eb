package sh.hnet.comfychair.ui.components.config

/**
 * LoRA-related fields of the configuration form; fields that do not apply stay null.
 */
data class LoraConfig(
    /** Single LoRA chain section. */
    val primaryChain: LoraChainField? = null,
    /** Separate LoRA selector. */
    val loraName: ModelField? = null,
    /** High-noise LoRA chain section. */
    val highnoiseChain: LoraChainField? = null,
    /** Low-noise LoRA chain section. */
    val lownoiseChain: LoraChainField? = null,
)
