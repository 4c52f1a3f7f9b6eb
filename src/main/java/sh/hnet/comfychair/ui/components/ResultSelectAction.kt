/*
 * Builds a no-argument click callback that reports the bound index.
 */
package sh.hnet.comfychair.ui.components

internal fun resultSelectAction(
    onIndexSelected: (Int) -> Unit,
    index: Int
): () -> Unit = {
    onIndexSelected(index)
}
