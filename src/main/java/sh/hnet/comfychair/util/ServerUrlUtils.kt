package sh.hnet.comfychair.util

object ServerUrlUtils {
    /**
     * Hostname is inserted as given, so IPv6 literals must arrive bracketed.
     */
    fun buildServerUrl(protocol: String, hostname: String, port: Int): String =
        "$protocol://$hostname:$port"
}
