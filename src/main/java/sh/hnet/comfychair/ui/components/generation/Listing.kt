package sh.hnet.comfychair.ui.components.generation

import sh.hnet.comfychair.util.ServerInputs

/** Server file listing state. */
internal sealed interface Listing {
    /** Listing fetch is in flight. */
    data object Loading : Listing

    /** Listing succeeded; [files] is what the server reported. */
    data class Files(val files: List<ServerInputs.File>) : Listing

    /** Listing fetch failed. */
    data object Failed : Listing

    /** No reachable server. */
    data object Offline : Listing
}
