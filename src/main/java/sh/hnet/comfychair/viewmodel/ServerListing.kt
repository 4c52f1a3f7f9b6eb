/*
 * Holds the listing's states; ServerImportViewModel.load shows Loading or Failed only while no
 * page has loaded yet.
 */
package sh.hnet.comfychair.viewmodel

import sh.hnet.comfychair.connection.ServerWorkflow

/** State of the server's workflow listing. */
sealed interface ServerListing {
    data object Loading : ServerListing
    /**
     * Details is null, for one, when no client is connected.
     */
    data class Failed(val details: String?) : ServerListing
    data object MultiUser : ServerListing
    data class Loaded(val workflows: List<ServerWorkflow>) : ServerListing
}
