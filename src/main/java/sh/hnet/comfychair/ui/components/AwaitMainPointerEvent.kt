/*
 * Suspends until the next pointer event in the Main pass, so callers need not name the pass.
 */
package sh.hnet.comfychair.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitMainPointerEvent(): PointerEvent =
  awaitPointerEvent(pass = PointerEventPass.Main)
