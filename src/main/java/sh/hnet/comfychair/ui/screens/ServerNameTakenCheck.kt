/*
 * Adapts ServerStorage's name-taken lookup into a function of a name and an optional current name.
 */
package sh.hnet.comfychair.ui.screens

import sh.hnet.comfychair.storage.ServerStorage

private class ServerNameTakenCheck(
    private val storage: ServerStorage,
) : (String, String?) -> Boolean {
    override fun invoke(name: String, currentName: String?) =
        storage.isServerNameTaken(name, currentName)
}
