/*
 * Adapts an ImageToImageViewModel into an Int callback that forwards an index to
 * onCurrentResultChange, wired the same way as CurrentResultChangeRef.
 */
package sh.hnet.comfychair.ui.screens

import kotlin.jvm.internal.FunctionReferenceImpl
import sh.hnet.comfychair.viewmodel.ImageToImageViewModel

private class OpenViewerResultChangeRef(receiver: ImageToImageViewModel) :
    FunctionReferenceImpl(1, receiver, ImageToImageViewModel::class.java, "onCurrentResultChange", "onCurrentResultChange(I)V", 0),
    (Int) -> Any? {
    /**
     * The index is forwarded unchanged, with no range check here.
     */
    override fun invoke(index: Int) {
        (receiver as ImageToImageViewModel).onCurrentResultChange(index)
    }
}
