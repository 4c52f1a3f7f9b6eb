/*
 * Adapts an ImageToImageViewModel into a one-argument callback that forwards a chosen
 * ImageToImageMode to onModeChange.
 */
package sh.hnet.comfychair.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl
import sh.hnet.comfychair.viewmodel.ImageToImageMode
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel

/**
 * Arity 1 and the descriptor naming ImageToImageMode tell the base class which method this
 * reference wraps.
 */
private class ModeChangeRef(receiver: ImageToImageViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        ImageToImageViewModel::class.java,
        "onModeChange",
        "onModeChange(Lsh/hnet/comfychair/viewmodel/ImageToImageMode;)V",
        0
    ),
    (ImageToImageMode) -> Any? {
    /**
     * The cast is needed because the base class keeps the receiver untyped.
     */
    override fun invoke(mode: ImageToImageMode) {
        (receiver as ImageToImageViewModel).onModeChange(mode)
    }
}
