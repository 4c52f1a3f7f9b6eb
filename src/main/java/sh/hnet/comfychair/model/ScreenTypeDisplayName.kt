/*
 * Maps each screen type to its localized string resource. The when is exhaustive, so a new
 * ScreenType fails to compile until it gets a string. As a Composable, it can only be called
 * during composition.
 */
package sh.hnet.comfychair.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.hnet.comfychair.R

/** The screen's name as the preset dialog lists it. */
@Composable
fun ScreenType.displayName(): String = stringResource(
    when (this) {
        ScreenType.TEXT_TO_IMAGE -> R.string.screen_type_text_to_image
        ScreenType.IMAGE_TO_IMAGE -> R.string.screen_type_image_to_image
        ScreenType.TEXT_TO_VIDEO -> R.string.screen_type_text_to_video
        ScreenType.IMAGE_TO_VIDEO -> R.string.screen_type_image_to_video
        ScreenType.VIDEO_TO_VIDEO -> R.string.screen_type_video_to_video
    }
)
