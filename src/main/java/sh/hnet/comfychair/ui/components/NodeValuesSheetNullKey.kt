package sh.hnet.comfychair.ui.components

/**
 * Default content type for the sheet's lazy list items: every item gets null.
 */
internal object NodeValuesSheetNullKey : (Any?) -> Any? {
    /**
     * Returning the same value for every item lets any composed slot be reused for any other item.
     */
    override fun invoke(item: Any?): Any? = null
}
