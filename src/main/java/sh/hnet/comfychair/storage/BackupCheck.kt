package sh.hnet.comfychair.storage

/**
 * Result of checking a backup file.
 */
sealed class BackupCheck {
    /** A usable backup, with the number of servers, workflows and prompts it holds. */
    data class Valid(val servers: Int, val workflows: Int, val prompts: Int) : BackupCheck()

    /** The file could not be read. */
    data object Unreadable : BackupCheck()

    /** The file is not a backup. */
    data object NotBackup : BackupCheck()

    /** A backup whose version is not supported. */
    data object UnsupportedVersion : BackupCheck()

    /** A backup that holds no servers. */
    data object NoServers : BackupCheck()
}
