/*
 * Adapts an ImageToImageViewModel into a one-argument callback that forwards a result index to
 * onCurrentResultChange.
 */
package sh.hnet.comfychair.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel

private class CurrentResultChangeRef(receiver: ImageToImageViewModel) :
    FunctionReferenceImpl(1, receiver, ImageToImageViewModel::class.java, "onCurrentResultChange", "onCurrentResultChange(I)V", 0),
    (Int) -> Any? {
    /**
     * Arity 1 and the signature (I)V passed to the base class match this single Int parameter.
     */
    override fun invoke(index: Int) {
        (receiver as ImageToImageViewModel).onCurrentResultChange(index)
    }
}
