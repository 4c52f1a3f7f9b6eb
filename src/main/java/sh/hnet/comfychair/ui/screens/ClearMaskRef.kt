/*
 * Adapts an ImageToImageViewModel into a no-argument callback that calls its clearMask.
 */
package sh.hnet.comfychair.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel

private class ClearMaskRef(receiver: ImageToImageViewModel) :
    FunctionReferenceImpl(0, receiver, ImageToImageViewModel::class.java, "clearMask", "clearMask()V", 0),
    () -> Any? {
    /**
     * The base class stores the receiver untyped, so it is cast back before the call.
     */
    override fun invoke() {
        (receiver as ImageToImageViewModel).clearMask()
    }
}
