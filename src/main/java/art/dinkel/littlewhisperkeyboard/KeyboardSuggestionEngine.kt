package art.dinkel.littlewhisperkeyboard

object KeyboardSuggestionEngine {
    fun suggestions(
        beforeCursor: String,
        history: List<String>,
        clipboard: String?,
        afterCursor: String = "",
        wordSuggestionsEnabled: Boolean = true,
        clipboardSuggestionsEnabled: Boolean = true,
        emojiGifActionsEnabled: Boolean = true,
        refineActionsEnabled: Boolean = true,
        privateEditor: Boolean = false,
    ): List<KeyboardSuggestion> {
        // Private editors get no chips at all, not even the fallback actions below.
        if (privateEditor) return emptyList()
        val words = if (wordSuggestionsEnabled) KeyboardAssistEngine.nextWordSuggestions(beforeCursor, max = 2, history = history)
            .map { word -> KeyboardSuggestion(word, SuggestionAction.INSERT_WORD, payload = word, confidence = 1f) } else emptyList()
        // Only the first clipboard candidate is offered; its confidence of 1.2 ranks it above word
        // suggestions at 1.
        val clipboardSuggestion = if (clipboardSuggestionsEnabled) KeyboardAssistEngine.clipboardCandidates(clipboard).firstOrNull()?.let { candidate ->
            KeyboardSuggestion("📋 ${candidate.label}", SuggestionAction.INSERT_CLIPBOARD_PART, payload = candidate.value, confidence = 1.2f)
        } else null
        val utility = buildList {
            clipboardSuggestion?.let(::add)
            if (emojiGifActionsEnabled) {
                val emojiQuery = extractEmojiQuery(beforeCursor)
                // Without an explicit "emoji"/"gif" query, the top next-word prediction becomes
                // the query, or an empty string if there is none.
                val query = emojiQuery ?: KeyboardAssistEngine.nextWordSuggestions(beforeCursor, max = 1, history = history).firstOrNull().orEmpty()
                add(KeyboardSuggestion("😀", SuggestionAction.INSERT_EMOJI, payload = KeyboardAssistEngine.emojiSearch(query).first(), confidence = 0.75f))
                add(KeyboardSuggestion("GIF", SuggestionAction.GIF_SEARCH, payload = query, confidence = 0.75f))
                // Only for an explicit query is a second emoji result added as its own chip; the
                // first already sits behind the 😀 chip.
                emojiQuery?.let { q -> KeyboardAssistEngine.emojiSearch(q).drop(1).take(1).forEach { add(KeyboardSuggestion(it, SuggestionAction.INSERT_EMOJI, payload = it, confidence = 0.75f)) } }
            }
            if (extractLatestRefined(history) != null) add(KeyboardSuggestion("🕘 Letztes", SuggestionAction.PASTE_LAST_HISTORY, confidence = 1f))
        }
        // At most five chips, words first, so utility chips are cut first. The fallback list
        // appears only when nothing else was produced.
        return (words + utility).take(5).ifEmpty {
                buildList {
                    if (clipboardSuggestionsEnabled) add(KeyboardSuggestion("📋 Clip", SuggestionAction.PASTE_CLIPBOARD, confidence = 1f))
                    if (refineActionsEnabled) add(KeyboardSuggestion("✨ Polieren", SuggestionAction.REFINE_LAST_TEXT, confidence = 1f))
                }
            }
    }

    fun extractRefineTarget(beforeCursor: String): String {
        val normalized = beforeCursor.replace('\r', '\n')
        // Keeps the text after the last line break or sentence end, e.g. "Hi. wie geht" gives "wie
        // geht". A mark ends a sentence only before whitespace or at the end, so "www.example.org"
        // stays whole. With no such mark, -1 is used and the whole text is kept.
        val end = normalized.indices.lastOrNull { i ->
            normalized[i] == '\n' || normalized[i] in ".!?" && normalized.getOrNull(i + 1)?.isWhitespace() != false
        } ?: -1
        return normalized.substring(end + 1).trimStart()
    }

    /**
     * Only the newest history entry (index 0) is searched, for its first line starting with
     * "REFINED:" and the lines after it, which hold the rest of a text with line breaks.
     */
    fun extractLatestRefined(history: List<String>): String? = history.firstOrNull()?.lineSequence()?.dropWhile { !it.startsWith("REFINED:") }?.joinToString("\n")
        ?.removePrefix("REFINED:")?.trim()?.takeIf(String::isNotBlank)

    /**
     * Matches "emoji" or "gif", whitespace, then 2 to 24 letters or spaces at the end, e.g. "gif
     * happy cat " gives "happy cat".
     */
    fun extractEmojiQuery(beforeCursor: String): String? = Regex("(?:emoji|gif)\\s+([\\p{L} ]{2,24})$", RegexOption.IGNORE_CASE)
        .find(beforeCursor.trimEnd())?.groupValues?.getOrNull(1)?.trim()?.takeIf(String::isNotBlank)
}
