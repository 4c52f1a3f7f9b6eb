package sh.hnet.comfychair.ui.components.config

import androidx.annotation.StringRes

/** A model choice of the options sheet; [filteredOptions] (null: no restriction) narrows [options]. */
data class ModelField(
    @param:StringRes val label: Int,
    val selectedValue: String,
    val options: List<String>,
    val filteredOptions: List<String>?,
    val onValueChange: (String) -> Unit,
    val isVisible: Boolean = true,
)

/** The model choices of the options sheet; a null field is not offered. */
data class ModelConfig(
    val checkpoint: ModelField? = null,
    val unet: ModelField? = null,
    val highnoiseUnet: ModelField? = null,
    val lownoiseUnet: ModelField? = null,
    val vae: ModelField? = null,
    val audioVae: ModelField? = null,
    val clip: ModelField? = null,
    val clip1: ModelField? = null,
    val clip2: ModelField? = null,
    val clip3: ModelField? = null,
    val clip4: ModelField? = null,
    val textEncoder: ModelField? = null,
    val latentUpscaleModel: ModelField? = null,
    val highnoiseLora: ModelField? = null,
    val lownoiseLora: ModelField? = null,
)
