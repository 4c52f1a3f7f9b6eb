package sh.hnet.comfychair.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import sh.hnet.comfychair.R

private val LOGO_SIZE = 144.dp

// Fraction of the artwork's height that is empty padding beneath the
// wordmark.
private const val LOGO_EMPTY_BELOW = 0.265f

// Fraction of the artwork's width before the mark starts. Used to line the
// wordmark's start up with the title column's text start.
private const val LOGO_MARK_START = 0.3f

// Renders the "ComfyChair" wordmark by reusing the launcher-icon foreground.
// The logo's empty bottom is trimmed by sizing the layout off the occupied
// height, and the content is shifted so the mark starts at titleInset.
@Composable
fun AppLogo(titleInset: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(id = R.drawable.ic_launcher_foreground),
        contentDescription = null,
        modifier = modifier
            .size(LOGO_SIZE)
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // At 144px wide, the mark begins 43px in (144 × 0.3 = 43.2, rounded).
                val markStart = (placeable.width * LOGO_MARK_START).roundToInt()
                // This is the height trimmed off the bottom. A 144px-tall placeable loses 38px
                // (144 × 0.265 = 38.16) and reports 106px, while the image still draws its full
                // height below.
                val emptyBelow = (placeable.height * LOGO_EMPTY_BELOW).roundToInt()
                val laidOutHeight = placeable.height - emptyBelow
                layout(placeable.width, laidOutHeight) {
                    // x goes negative when titleInset is less than markStart. That pushes the
                    // artwork's empty left margin outside the slot so the mark starts at
                    // titleInset.
                    placeable.place(x = titleInset.roundToPx() - markStart, y = 0)
                }
            },
    )
}
