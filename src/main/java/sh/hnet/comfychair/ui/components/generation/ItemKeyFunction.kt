package sh.hnet.comfychair.ui.components.generation

// Maps a row index to the caller's key for the prompt id at that index.
internal class ItemKeyFunction(
    private val key: (String) -> Any,
    private val keys: List<String>,
) : Function1<Int, Any> {
    /**
     * An index outside keys throws; keys must hold one entry per row.
     */
    override fun invoke(index: Int): Any = key(keys[index])
}
