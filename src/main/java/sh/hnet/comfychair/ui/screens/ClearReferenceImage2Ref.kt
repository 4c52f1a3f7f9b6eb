/*
 * Adapts an ImageToImageViewModel into a no-argument callback that calls onClearReferenceImage2 to
 * clear the second reference image.
 */
package sh.hnet.comfychair.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel

private class ClearReferenceImage2Ref(receiver: ImageToImageViewModel) :
    FunctionReferenceImpl(0, receiver, ImageToImageViewModel::class.java, "onClearReferenceImage2", "onClearReferenceImage2()V", 0),
    () -> Any? {
    /**
     * The receiver is held untyped by the base class, so it is cast back before the call.
     */
    override fun invoke() {
        (receiver as ImageToImageViewModel).onClearReferenceImage2()
    }
}
