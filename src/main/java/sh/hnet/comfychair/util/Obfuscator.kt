/*
 * Maps identifying strings to short, stable tokens made of a kind label and four hex digits, and
 * maps exceptions to their class name, for use in the debug log.
 */
package sh.hnet.comfychair.util

/**
 * Redacts what could identify the user's work before it enters the debug log: prompt ids, file
 * names, workflow names and error texts. Equal inputs give equal tokens, so log lines about the
 * same item can still be matched.
 */
object Obfuscator {

    /** "3f2a9c1e-…" → "prompt#1a2b". */
    fun promptId(promptId: String?): String = token("prompt", promptId)

    /** "portrait_00012_.png" → "file#5c3d.png"; the extension is kept. */
    fun filename(filename: String?): String {
        if (filename.isNullOrEmpty()) return "file#-"
        // Extensions of one to five characters are kept, so "a.png" keeps .png, while "a.backup01"
        // and "README" get no extension.
        val extension = filename.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.length <= 5 }
        return token("file", filename) + (extension?.let { ".$it" } ?: "")
    }

    /** "My portrait workflow" → "workflow#77e0". */
    fun workflowName(name: String?): String = token("workflow", name)

    /** Only the exception's class; its message may name hosts, files or prompts. */
    fun error(e: Throwable): String = e.javaClass.simpleName

    /**
     * Uses the low 16 bits of String.hashCode, zero-padded: a hash of 0x12345 gives "kind#2345".
     * Null or empty input gives "kind#-".
     */
    private fun token(kind: String, value: String?): String =
        if (value.isNullOrEmpty()) "$kind#-" else "$kind#%04x".format(value.hashCode() and 0xFFFF)
}
