package sh.hnet.comfychair.ui.components.generation

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One send action for a result: label, icon and click callback.
 */
class ResultSendAction(
    @StringRes val labelRes: Int,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
