/*
 * Adapts an ImageToImageViewModel into a no-argument callback that calls its clearSourceImage.
 */
package sh.hnet.comfychair.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel

private class ClearSourceImageRef(receiver: ImageToImageViewModel) :
    FunctionReferenceImpl(0, receiver, ImageToImageViewModel::class.java, "clearSourceImage", "clearSourceImage()V", 0),
    () -> Any? {
    /**
     * The cast restores the view model type that the base class stores as an untyped receiver.
     */
    override fun invoke() {
        (receiver as ImageToImageViewModel).clearSourceImage()
    }
}
