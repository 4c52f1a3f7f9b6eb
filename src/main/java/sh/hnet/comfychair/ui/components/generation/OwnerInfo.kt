/*
 * Pairs a string resource ID for a name with a drawable resource ID for an icon.
 */
package sh.hnet.comfychair.ui.components.generation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal class OwnerInfo(@StringRes val nameRes: Int, @DrawableRes val iconRes: Int)
