package sh.hnet.comfychair.ui.components.generation

// Same as ItemKeyFunction, for the second queue list.
internal class ItemKeyFunction2(
    private val key: (String) -> Any,
    private val keys: List<String>,
) : Function1<Int, Any> {
    /**
     * An index outside keys throws; keys must cover every row.
     */
    override fun invoke(index: Int): Any = key(keys[index])
}
