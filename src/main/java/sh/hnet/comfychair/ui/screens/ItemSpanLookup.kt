package sh.hnet.comfychair.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Span lookup for [androidx.compose.foundation.lazy.grid.LazyGridScope.items]
 * that picks the item at the given position and delegates to the caller's [span]
 * function.
 */
internal class ItemSpanLookup<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * `span` runs with the grid's span scope as receiver, so it can read values such as
     * maxLineSpan. An index outside `items` throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
