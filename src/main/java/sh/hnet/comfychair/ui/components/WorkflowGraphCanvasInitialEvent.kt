/*
 * A reusable suspend lambda that awaits the next pointer event during the Initial pass, ahead of
 * the Main pass.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

internal val awaitInitialPointerEvent: suspend AwaitPointerEventScope.() -> PointerEvent = {
    awaitPointerEvent(PointerEventPass.Initial)
}
