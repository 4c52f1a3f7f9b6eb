/*
 * Turns an HTML document into a flat list of typed text blocks. Comments and the head element are
 * stripped first. One regex then finds each heading, paragraph, list item and pre element, and
 * each match is stripped of inner tags, entity-decoded and wrapped in a Block. Blocks come out in
 * document order, and empty ones are dropped.
 */
package sh.hnet.comfychair.util

/**
 * The bundled licence, an HTML document, read into plain blocks for the licence screen:
 * headings (`h1`–`h6`), paragraphs (`p`), list items (`li`) and pre-formatted text (`pre`).
 * Other markup is dropped and entities are decoded; text outside these elements is ignored.
 */
object LicenseText {

    sealed interface Block {
        data class Heading(val level: Int, val text: String) : Block
        data class Paragraph(val text: String) : Block
        data class Item(val text: String) : Block
        data class Preformatted(val text: String) : Block
    }

    /**
     * Group 1 is the tag name, and the backreference \1 requires a closing tag of the same name.
     * Group 2 is the lazily matched content, which DOT_MATCHES_ALL lets span lines; IGNORE_CASE
     * accepts "<P>" as well as "<p>".
     */
    private val ELEMENT = Regex(
        "<(h[1-6]|p|li|pre)(?:\\s[^>]*)?>(.*?)</\\1\\s*>",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )
    private val COMMENT = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)
    private val HEAD = Regex("<head[\\s>].*?</head\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val TAG = Regex("<[^>]*>")
    /**
     * Matches decimal (&#169;), hexadecimal (&#xA9;) and named (&copy;) references; a reference
     * without its closing semicolon stays as plain text.
     */
    private val ENTITY = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")
    private val NAMED = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "copy" to "©", "ldquo" to "“", "rdquo" to "”", "lsquo" to "‘", "rsquo" to "’",
        "mdash" to "—", "ndash" to "–", "hellip" to "…",
    )

    fun parse(text: String): List<Block> {
        // Comments and the head are removed before matching, so any of the four elements inside
        // them yields no block.
        val body = text.replace(COMMENT, "").replace(HEAD, "")
        // A list item may hold paragraphs; the lazy match ends at the first closing tag of the
        // same name, so items and paragraphs are matched from the outside in, not nested.
        return ELEMENT.findAll(body).mapNotNull { match ->
            val tag = match.groupValues[1].lowercase()
            val inner = match.groupValues[2]
            if (tag == "pre") {
                // Pre text keeps its whitespace: tags are removed with nothing in their place, and
                // only leading and trailing newlines are trimmed. A blank result gives null and is
                // dropped.
                decode(inner.replace(TAG, "")).trim('\n').takeIf { it.isNotBlank() }?.let(Block::Preformatted)
            } else {
                // Elsewhere tags become spaces, so words split by a tag stay apart. Each
                // whitespace run then collapses to one space, so "a<br>b" gives "a b".
                val plain = decode(inner.replace(TAG, " ")).replace(Regex("\\s+"), " ").trim()
                // Blank text gives null, which mapNotNull drops. For headings the level is the
                // digit after the h, so "H3", lowercased to "h3", gives 3.
                when {
                    plain.isEmpty() -> null
                    tag == "p" -> Block.Paragraph(plain)
                    tag == "li" -> Block.Item(plain)
                    else -> Block.Heading(tag[1].digitToInt(), plain)
                }
            }
        }.toList()
    }

    /**
     * Replaces each reference with its text. Numeric codes outside Unicode, numbers too long for
     * toIntOrNull and names missing from NAMED are all kept exactly as written.
     */
    private fun decode(text: String): String = ENTITY.replace(text) { match ->
        val name = match.groupValues[1]
        when {
            name.startsWith("#x") || name.startsWith("#X") -> name.drop(2).toIntOrNull(16)?.let(::codePoint)
            name.startsWith("#") -> name.drop(1).toIntOrNull()?.let(::codePoint)
            else -> NAMED[name]
        } ?: match.value
    }

    /**
     * Accepts 0 through U+10FFFF; codes above the Basic Multilingual Plane become a surrogate
     * pair. Null sends decode back to the original reference text.
     */
    private fun codePoint(code: Int): String? =
        if (Character.isValidCodePoint(code)) String(Character.toChars(code)) else null
}
