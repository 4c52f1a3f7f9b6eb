package sh.hnet.comfychair.ui.components.generation

// Default content type of items() for the second queue list: every row gets null.
internal object NullItemFunction2 : Function1<String, Nothing?> {
    /**
     * Ignores the prompt id, so every row shares one content type.
     */
    override fun invoke(item: String): Nothing? = null
}
