package sh.hnet.comfychair.ui.components.config

import androidx.annotation.StringRes
import sh.hnet.comfychair.model.LoraSelection

/** An editable chain of LoRAs with their strengths. */
data class LoraChainField(
    @param:StringRes val title: Int,
    val chain: List<LoraSelection>,
    val availableLoras: List<String>,
    val onAdd: () -> Unit,
    val onRemove: (Int) -> Unit,
    val onNameChange: (Int, String) -> Unit,
    val onStrengthChange: (Int, Float) -> Unit,
    val isVisible: Boolean = true,
)
