/*
 * Adapts an ImageToImageViewModel into a no-argument callback that calls onClearReferenceImage1 to
 * clear the first reference image.
 */
package sh.hnet.comfychair.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel

private class ClearReferenceImage1Ref(receiver: ImageToImageViewModel) :
    FunctionReferenceImpl(0, receiver, ImageToImageViewModel::class.java, "onClearReferenceImage1", "onClearReferenceImage1()V", 0),
    () -> Any? {
    /**
     * The arity 0, name and JVM signature given to the base class identify the wrapped method.
     */
    override fun invoke() {
        (receiver as ImageToImageViewModel).onClearReferenceImage1()
    }
}
