package sh.hnet.comfychair.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

/** Suspends until the next pointer event is available on the Initial pass. */
internal suspend fun AwaitPointerEventScope.awaitInitialEvent(): PointerEvent =
    awaitPointerEvent(PointerEventPass.Initial)
