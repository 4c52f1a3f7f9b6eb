/*
 * Wraps onCustomFieldChange of one view model as a three-argument function value, so it can be
 * handed to code that accepts only a Function3.
 */
package sh.hnet.comfychair.ui.components.generation

import kotlin.jvm.internal.FunctionReferenceImpl

import sh.hnet.comfychair.viewmodel.base.BaseGenerationViewModel

/**
 * Bound reference to [BaseGenerationViewModel.onCustomFieldChange] on the given view model.
 */
internal class CustomFieldChangeReference(receiver: Any) :
    FunctionReferenceImpl(
        3,
        receiver,
        BaseGenerationViewModel::class.java,
        "onCustomFieldChange",
        "onCustomFieldChange(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
        0,
    ),
    Function3<String, String, String?, Unit> {
    /**
     * Casts the stored receiver back to the view model and forwards all three arguments unchanged,
     * and the third may be null.
     */
    override fun invoke(p1: String, p2: String, p3: String?) {
        (receiver as BaseGenerationViewModel<*>).onCustomFieldChange(p1, p2, p3)
    }
}
