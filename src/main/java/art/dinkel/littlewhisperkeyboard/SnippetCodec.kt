package art.dinkel.littlewhisperkeyboard

object SnippetCodec {
    /**
     * "=>" is the separator when the first "=" starts it; otherwise "/a => b" would expand to
     * "> b", and "/a = x => y" keeps "x => y" whole. The first of any case-insensitive duplicate
     * triggers wins, and at most 24 are kept.
     */
    fun parse(lines: String): List<Snippet> = lines.lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .mapNotNull { line ->
            val separator = when {
                "=>" in line && line.indexOf("=>") == line.indexOf('=') -> "=>"
                "=" in line -> "="
                ":" in line -> ":"
                else -> return@mapNotNull null
            }
            val trigger = line.substringBefore(separator).trim()
            // A literal backslash-n becomes a real newline, which reverses the escaping done in
            // serialize.
            val expansion = line.substringAfter(separator).trim().replace("\\n", "\n")
            if (!isValidTrigger(trigger) || expansion.isBlank()) return@mapNotNull null
            Snippet(trigger, expansion)
        }
        .distinctBy { it.trigger.lowercase() }
        .take(24)
        .toList()

    fun serialize(snippets: List<Snippet>): String = snippets.joinToString("\n") { snippet ->
        "${snippet.trigger} = ${snippet.expansion.replace("\n", "\\n")}"
    }

    /**
     * The trigger is "/" plus 1 to 31 non-whitespace characters; "/sig" passes, while "/" and "/a
     * b" fail.
     */
    private fun isValidTrigger(trigger: String): Boolean =
        trigger.startsWith("/") && trigger.length in 2..32 && trigger.none(Char::isWhitespace)
}
