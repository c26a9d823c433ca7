/*
 * Provides the text heuristics behind a German-language keyboard: next-word suggestions,
 * auto-capitalization, clipboard chips, emoji and GIF lookup, glide-typing word recognition and
 * swipe-to-delete word ranges. The object holds only fixed tables built at initialization, so
 * every call depends on its arguments alone. Suggestions and glide recognition tokenize the text
 * before the cursor and the optional history into one lowercase corpus. That corpus supplies
 * bigram counts and candidate words alongside a fixed word list. Glide recognition folds the trace
 * and each candidate to plain a–z and scores their shape with edit distance, in-order letter
 * coverage, endpoint agreement and a time-warped distance over QWERTZ key coordinates. It then
 * blends that shape score with context evidence into a ranked list. The swipe-delete helpers use
 * the same word pattern, so the preview and the selected range cover the same words.
 */
package art.dinkel.littlewhisperkeyboard

import kotlin.math.abs
import kotlin.math.sqrt

internal object KeyboardAssistEngine {
    /**
     * Appended after bigram and prefix matches, so with no usable context the suggestions are the
     * first entries here, in this order.
     */
    private val fallbackNextWords = listOf("bitte", "morgen", "kurz", "danke", "passt", "prüfen")
    /**
     * Fixed vocabulary shared by prefix completion, glide candidates and the context bonus;
     * entries are already lowercase, which matters because they are compared against lowercased
     * tokens without further case folding.
     */
    private val commonWords =
        listOf(
            "ich", "du", "wir", "das", "ist", "bin", "habe", "kannst", "morgen", "bitte", "danke",
            "passt", "prüfen", "termin", "adresse", "telefon", "mail", "antwort", "kurz", "weiter",
            "fertig", "machen", "senden", "heute", "abend", "mittag", "früh", "später", "gerne",
            "okay", "alles", "klar", "kommt", "komme", "brauche", "brauchst", "soll", "sollen",
            "wollen", "bauen", "testen", "apk", "material", "kurs", "projekt", "hallo", "mara",
            "kessel", "art", "little", "whisper", "keyboard", "dev", "prod", "github", "commit",
            "antworten", "schreiben", "erstellen", "ändern", "löschen", "speichern", "installieren",
            "öffnen", "schließen", "nein", "ja", "weiter", "ton", "kurz", "antwort", "vorschlag",
            "emoji", "gif", "leertaste", "aufnahme",
        )

    /**
     * Ranks words that followed the last typed word anywhere in text and history, then completions
     * of a partly typed word, then fallbacks. Example: "ich bin" with history "ich bin da", "ich
     * bin hier", "ich bin da" gives followers of "bin" ich, da, hier, da; da (2) leads, then hier
     * and ich by name, "bin" completes nothing, so the result is da, hier, ich.
     */
    fun nextWordSuggestions(
        beforeCursor: String,
        max: Int = 3,
        history: List<String> = emptyList(),
    ): List<String> {
        val tokens = tokenize(beforeCursor)
        val last = tokens.lastOrNull().orEmpty()
        // Text and history are joined into one token stream, so a pair can span the newline
        // between two history entries.
        val corpus = tokenize("$beforeCursor\n${history.joinToString("\n")}")
        val bigramMatches =
            corpus
                .zipWithNext()
                .filter { it.first == last && it.second != last }
                .groupingBy { it.second }
                .eachCount()
                .entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .map { it.key }
        // A prefix exists only while the cursor touches a letter. It is the last token, lowercased.
        val prefix = beforeCursor.lastOrNull()?.takeIf { !it.isWhitespace() }?.let { last }.orEmpty()
        // Corpus words come first in text order, then the fixed list; only the first max distinct
        // completions are kept, and a one-letter prefix yields none.
        val prefixMatches =
            if (prefix.length >= 2) {
                (corpus.asSequence() + commonWords.asSequence())
                    .filter { it.startsWith(prefix) && it != prefix }
                    .distinct()
                    .take(max)
                    .toList()
            } else {
                emptyList()
            }
        // The typed word itself is removed and duplicates keep their first place, so bigram order
        // wins over prefix and fallback positions.
        return (bigramMatches + prefixMatches + fallbackNextWords)
            .map { it.lowercase() }
            .filter { it.isNotBlank() && it != last }
            .distinct()
            .take(max)
    }

    /**
     * Trailing spaces, tabs and carriage returns are ignored but a newline is not, so both "ok\n"
     * and "Hallo. " capitalize; empty input counts as a sentence start.
     */
    fun shouldAutoCapitalize(beforeCursor: String): Boolean {
        val trimmed = beforeCursor.trimEnd(' ', '\t', '\r')
        if (trimmed.isEmpty()) return true
        return trimmed.last() in listOf('.', '!', '?', '\n')
    }

    /**
     * Builds chips in the fixed order URL, phone, date, address, then the whole trimmed text,
     * using only the first match of each kind; when all four patterns hit, take(4) cuts the
     * plain-text chip.
     */
    fun clipboardCandidates(text: String?): List<ClipboardCandidate> {
        val value = text?.trim().orEmpty()
        if (value.isBlank()) return emptyList()
        val candidates = mutableListOf<ClipboardCandidate>()
        Regex("""https?://\S+|www\.\S+""").find(value)?.value?.let {
            candidates += ClipboardCandidate("URL", it, ClipboardCandidateType.URL)
        }
        // Shared by the phone filter and the date chip: a run such as "12-03-2024" also fits the
        // phone pattern, and matches() on the whole run drops it from the phone chip.
        val date = Regex("""\b\d{1,2}[./-]\d{1,2}[./-]\d{2,4}\b""")
        // Needs at least 8 characters that start and end with a digit; the first match in the
        // text that is not a date is used.
        Regex("""(?<!\d)(?:\+?\d[\d ()/-]{6,}\d)(?!\d)""").findAll(value).map { it.value.trim() }
            .firstOrNull { !date.matches(it) }?.let {
                candidates += ClipboardCandidate("Telefon", it, ClipboardCandidateType.PHONE)
            }
        date.find(value)?.value?.let {
            candidates += ClipboardCandidate("Datum", it, ClipboardCandidateType.DATE)
        }
        Regex("""(?i)\b([A-ZÄÖÜ][\p{L}.-]+(?:straße|str\.|weg|allee|platz)\s+\d+[a-z]?)\b""").find(value)?.value?.let {
            candidates += ClipboardCandidate("Adresse", it, ClipboardCandidateType.ADDRESS)
        }
        // Text longer than 28 characters is labelled "Clip" while the full value is still carried.
        candidates += ClipboardCandidate(if (value.length > 28) "Clip" else value, value, ClipboardCandidateType.TEXT)
        return candidates.distinctBy { it.type to it.value }.take(4)
    }

    /**
     * The first key contained anywhere in the query wins, checked in insertion order, so
     * "herzlich" hits "herz" and "okay" hits "ok"; no hit returns the fixed five-emoji default.
     */
    fun emojiSearch(query: String): List<String> {
        val q = query.trim().lowercase()
        val map = mapOf(
            "herz" to listOf("❤️", "💙", "💚", "😍"),
            "liebe" to listOf("❤️", "🥰", "😘"),
            "lach" to listOf("😂", "😄", "🤣"),
            "sonne" to listOf("☀️", "🌞", "🌅"),
            "ok" to listOf("👍", "👌", "✅"),
            "danke" to listOf("🙏", "🙌", "💐"),
            "traurig" to listOf("😢", "🥺", "☹️"),
            "feuer" to listOf("🔥", "🚀", "💥"),
        )
        return map.entries.firstOrNull { q.contains(it.key) }?.value
            ?: listOf("👍", "❤️", "😂", "🙏", "🔥")
    }

    /**
     * Blank queries become "reaction" and spaces become "+", so "happy cat" ends the path in
     * happy+cat.
     */
    fun gifSearchUrl(query: String): String {
        val q = query.trim().ifBlank { "reaction" }.replace(" ", "+")
        return "https://giphy.com/search/$q"
    }

    /**
     * Returns only the top-ranked word, or null when nothing passes the score thresholds.
     */
    fun resolveGlideWord(
        trace: String,
        beforeCursor: String = "",
        history: List<String> = emptyList(),
    ): String? {
        return resolveNeuralSwipeCandidates(
            trace = trace,
            beforeCursor = beforeCursor,
            history = history,
        ).firstOrNull()?.word
    }

    fun resolveNeuralSwipeCandidates(
        trace: String,
        beforeCursor: String = "",
        history: List<String> = emptyList(),
        max: Int = 5,
    ): List<NeuralSwipeCandidate> {
        val normalizedTrace = normalizeSwipeText(trace)
        // A trace folding to fewer than two letters gives no candidates; together with the 2..18
        // length filter this keeps both strings passed to neuralTraceScore non-empty, so its
        // division is never by zero.
        if (normalizedTrace.length < 2) return emptyList()
        val corpus = tokenize("$beforeCursor\n${history.joinToString("\n")}")
        val context = glideContext(beforeCursor, corpus)
        // Candidates keep their spelling; only the trace comparison uses the folded form without
        // umlauts.
        val candidates =
            (corpus + commonWords)
                .filter { normalizeSwipeText(it).length in 2..18 }
                .distinct()

        // Ties on score go to stronger context, then to length closer to the trace, then to
        // alphabetical order, so the ranking is deterministic.
        return candidates
            .mapNotNull { word ->
                val traceScore = neuralTraceScore(normalizedTrace, normalizeSwipeText(word))
                // Words under 0.34 on shape are dropped before context is computed, so context
                // cannot rescue a poor shape match.
                if (traceScore < 0.34f) {
                    null
                } else {
                    val contextScore = neuralContextScore(word, context, corpus)
                    // Compares the word's raw length with the folded trace length; the penalty
                    // caps at 0.55, so the prior stays in 0.45..1. Example: a 5-letter word
                    // against a 9-letter trace gives 4/14 ≈ 0.29 and a prior of ≈ 0.71.
                    val lengthPrior = 1f - (abs(word.length - normalizedTrace.length) / 14f).coerceIn(0f, 0.55f)
                    // Weights sum to 1. Example: trace 0.8, context 0.2, prior 1 gives 0.576 +
                    // 0.04 + 0.08 = 0.696, above the 0.43 cut applied next.
                    val score = 0.72f * traceScore + 0.20f * contextScore + 0.08f * lengthPrior
                    NeuralSwipeCandidate(word, score, traceScore, contextScore)
                }
            }
            .filter { it.score >= 0.43f }
            .sortedWith(
                compareByDescending<NeuralSwipeCandidate> { it.score }
                    .thenByDescending { it.contextScore }
                    .thenBy { abs(it.word.length - normalizedTrace.length) }
                    .thenBy { it.word },
            )
            .take(max)
    }

    /**
     * Example: 250 px at an 80 px step gives 3 words; the count is capped at 8, and non-positive
     * inputs give 0.
     */
    fun bufferedSwipeDeleteWords(distancePx: Float, stepPx: Float): Int {
        if (distancePx <= 0f || stepPx <= 0f) return 0
        return (distancePx / stepPx).toInt().coerceIn(0, 8)
    }

    /**
     * Words start with a letter or digit and may continue with apostrophes, underscores or
     * hyphens; punctuation between them is skipped, and at most the last 8 are returned in text
     * order.
     */
    fun previewSwipeDeleteWords(beforeCursor: String, count: Int): List<String> {
        if (count <= 0 || beforeCursor.isBlank()) return emptyList()
        return Regex("""[\p{L}\p{N}][\p{L}\p{N}'’_-]*""")
            .findAll(beforeCursor.trimEnd())
            .map { it.value }
            .toList()
            .takeLast(count.coerceAtMost(8))
    }

    /**
     * Offsets are negative and counted back from the cursor. Example: "Hallo du da  " (13 chars)
     * with count 2 matches "du" at 6..7 and "da" at 9..10, giving start 6-13 = -7 and end 11-13 =
     * -2, so trailing spaces stay outside the range.
     */
    fun swipeDeleteSelection(beforeCursor: String, count: Int): SwipeDeleteSelection? {
        if (count <= 0 || beforeCursor.isBlank()) return null
        val trimmedEnd = beforeCursor.trimEnd()
        val matches =
            Regex("""[\p{L}\p{N}][\p{L}\p{N}'’_-]*""")
                .findAll(trimmedEnd)
                .toList()
                .takeLast(count.coerceAtMost(8))
        // Text holding no word characters, such as only punctuation, yields null.
        if (matches.isEmpty()) return null
        return SwipeDeleteSelection(
            matches.map { it.value },
            matches.first().range.first - beforeCursor.length,
            (matches.last().range.last + 1) - beforeCursor.length,
        )
    }

    fun swipeDeletePreviewLabel(words: List<String>): String {
        if (words.isEmpty()) return "Zum Wörter-Löschen nach links wischen"
        return "Löscht: ${words.joinToString(" ")} · zurückwischen nimmt zurück"
    }

    /**
     * Keeps runs of two or more letters, lowercased; umlauts and ß stay, so "straße" stays "straße".
     */
    private fun tokenize(text: String): List<String> =
        Regex("[\\p{L}]{2,}")
            .findAll(text.lowercase())
            .map { it.value }
            .filter { it.isNotBlank() }
            .toList()

    /**
     * Holds the word used for bigram evidence and whether the cursor sits after whitespace or at
     * the start of the text.
     */
    private data class GlideContext(
        val previousWord: String?,
        val cursorEndsAtWordBoundary: Boolean,
    )

    /**
     * On a letter the last token is the word being typed, so the one before it is used ("ich bin"
     * gives "ich"), or that token if it is alone; after whitespace the last token is used ("ich
     * bin " gives "bin"). Blank or wordless text falls back to the corpus's last word.
     */
    private fun glideContext(
        beforeCursor: String,
        corpus: List<String>,
    ): GlideContext {
        val trimmedEnd = beforeCursor.trimEnd()
        val tokens = if (trimmedEnd.isBlank()) emptyList() else tokenize(trimmedEnd)
        val previous =
            when {
                trimmedEnd.isBlank() -> null
                beforeCursor.lastOrNull()?.isWhitespace() == false -> tokens.dropLast(1).lastOrNull() ?: tokens.lastOrNull()
                else -> tokens.lastOrNull()
            }
        return GlideContext(
            previousWord = previous ?: corpus.lastOrNull(),
            cursorEndsAtWordBoundary = beforeCursor.lastOrNull()?.isWhitespace() != false,
        )
    }

    /**
     * Adds 0.16 for a fixed-list word, 0.09 per corpus occurrence up to 0.28, 0.18 per occurrence
     * after the previous word up to 0.42, and 0.04 at a word boundary; the sum peaks at 0.90.
     * Example: 4 occurrences give 0.36, capped to 0.28.
     */
    private fun neuralContextScore(
        word: String,
        context: GlideContext,
        corpus: List<String>,
    ): Float {
        var score = 0f
        if (normalizeSwipeText(word) in normalizedCommonWords) score += 0.16f
        val wordFrequency = corpus.count { it == word }
        if (wordFrequency > 0) score += (wordFrequency * 0.09f).coerceAtMost(0.28f)
        context.previousWord?.let { previous ->
            val bigramFrequency = corpus.zipWithNext().count { it.first == previous && it.second == word }
            if (bigramFrequency > 0) score += (bigramFrequency * 0.18f).coerceAtMost(0.42f)
        }
        if (context.cursorEndsAtWordBoundary) score += 0.04f
        return score.coerceIn(0f, 1f)
    }

    /**
     * Compares strings with adjacent repeats collapsed, so a doubled letter needs only one pass
     * over its key; the four weights sum to 1.
     */
    private fun neuralTraceScore(
        trace: String,
        word: String,
    ): Float {
        val collapsedTrace = trace.collapseAdjacent()
        val collapsedWord = word.collapseAdjacent()
        val maxDistance = maxOf(collapsedTrace.length, collapsedWord.length)
        val editSimilarity = 1f - (collapsedTrace.levenshtein(collapsedWord).toFloat() / maxDistance.toFloat())
        val subsequenceScore = subsequenceCoverage(collapsedTrace, collapsedWord)
        val endpointScore = endpointScore(collapsedTrace, collapsedWord)
        val pathSimilarity = keyboardPathSimilarity(collapsedTrace, collapsedWord)

        return (
            0.32f * editSimilarity +
            0.24f * subsequenceScore +
            0.18f * endpointScore +
            0.26f * pathSimilarity
        ).coerceIn(0f, 1f)
    }

    /**
     * Exact first and last letters give 0.55 and 0.45; a near miss earns a share of key proximity.
     * Example: 'q' against 'w' is 1 key apart, proximity ≈ 0.78, first-letter part ≈ 0.19.
     */
    private fun endpointScore(
        trace: String,
        word: String,
    ): Float {
        if (trace.isBlank() || word.isBlank()) return 0f
        val first = if (trace.first() == word.first()) 0.55f else keyProximity(trace.first(), word.first()) * 0.25f
        val last = if (trace.last() == word.last()) 0.45f else keyProximity(trace.last(), word.last()) * 0.20f
        return (first + last).coerceIn(0f, 1f)
    }

    /**
     * Greedy left-to-right match of word letters inside the trace; a missing letter is skipped
     * without moving the trace position. Example: trace "hslo", word "halo" matches h, l, o for
     * 3/4 = 0.75.
     */
    private fun subsequenceCoverage(
        trace: String,
        word: String,
    ): Float {
        var traceIndex = 0
        var matched = 0
        word.forEach { letter ->
            val found = trace.indexOf(letter, startIndex = traceIndex)
            if (found >= 0) {
                matched += 1
                traceIndex = found + 1
            }
        }
        return matched.toFloat() / word.length.coerceAtLeast(1).toFloat()
    }

    /**
     * Dynamic time warping over key distances with two rolling rows; total cost is divided by the
     * longer length, and an average of 4.5 key units or more maps to 0.
     */
    private fun keyboardPathSimilarity(
        trace: String,
        word: String,
    ): Float {
        if (trace.isEmpty() || word.isEmpty()) return 0f
        val m = trace.length
        val n = word.length
        val previous = FloatArray(n + 1) { Float.POSITIVE_INFINITY }
        val current = FloatArray(n + 1) { Float.POSITIVE_INFINITY }
        // Only the corner starts at zero and column 0 stays infinite, so every path begins by
        // pairing the first letters. Example: trace "qw", word "q": cost 0, then w against q adds
        // 1, total 1 over length 2 gives 0.5 and similarity ≈ 0.89.
        previous[0] = 0f
        for (i in 1..m) {
            current[0] = Float.POSITIVE_INFINITY
            for (j in 1..n) {
                val cost = keyDistance(trace[i - 1], word[j - 1])
                current[j] = cost + minOf(previous[j], current[j - 1], previous[j - 1])
            }
            for (j in 0..n) previous[j] = current[j]
        }
        val dtwCost = previous[n] / maxOf(m, n).toFloat()
        return (1f - dtwCost / 4.5f).coerceIn(0f, 1f)
    }

    private fun keyProximity(
        first: Char,
        second: Char,
    ): Float =
        (1f - keyDistance(first, second) / 4.5f).coerceIn(0f, 1f)

    private fun keyDistance(
        first: Char,
        second: Char,
    ): Float {
        if (first == second) return 0f
        // Characters without a key position count as the maximum 4.5, which gives them zero
        // proximity.
        val a = keyboardPosition[first] ?: return 4.5f
        val b = keyboardPosition[second] ?: return 4.5f
        val dx = a.first - b.first
        val dy = a.second - b.second
        // Example: 'q' at (0,0) and 'a' at (0.45,1) are sqrt(0.2025 + 1) ≈ 1.10 apart.
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Lowercases, maps ä, ö, ü to a, o, u and ß to a single s, and drops every other character, so
     * "Straße!" becomes "strase".
     */
    private fun normalizeSwipeText(text: String): String =
        text
            .lowercase()
            .mapNotNull {
                when (it) {
                    'ä' -> 'a'
                    'ö' -> 'o'
                    'ü' -> 'u'
                    'ß' -> 's'
                    in 'a'..'z' -> it
                    else -> null
                }
            }
            .joinToString("")

    /**
     * Only consecutive repeats collapse: "hallo" becomes "halo".
     */
    private fun String.collapseAdjacent(): String =
        fold(StringBuilder()) { acc, char ->
            if (acc.lastOrNull() != char) acc.append(char)
            acc
        }.toString()

    /**
     * Two-row Levenshtein with unit costs for insertion, deletion and substitution.
     */
    private fun String.levenshtein(other: String): Int {
        if (this == other) return 0
        if (isEmpty()) return other.length
        if (other.isEmpty()) return length
        var previous = IntArray(other.length + 1) { it }
        var current = IntArray(other.length + 1)
        for (i in 1..length) {
            current[0] = i
            for (j in 1..other.length) {
                val cost = if (this[i - 1] == other[j - 1]) 0 else 1
                current[j] = minOf(
                    current[j - 1] + 1,
                    previous[j] + 1,
                    previous[j - 1] + cost,
                )
            }
            // Swaps the arrays so previous holds the row just filled and the old row is reused,
            // which is why the result is read from previous.
            previous = current.also { current = previous }
        }
        return previous[other.length]
    }

    private val keyboardPosition: Map<Char, Pair<Float, Float>> = buildKeyboardPosition()

    /**
     * Object properties initialize in declaration order, and this reads commonWords declared
     * earlier; placing it above commonWords would read a null list during initialization.
     */
    private val normalizedCommonWords: Set<String> =
        commonWords.map(::normalizeSwipeText).toSet()

    /**
     * QWERTZ rows with y as row index and x as column plus row stagger, so 'a' sits at (0.45, 1)
     * and 'y' at (1.05, 2); one unit is one key width.
     */
    private fun buildKeyboardPosition(): Map<Char, Pair<Float, Float>> {
        val rows = listOf(
            0f to "qwertzuiop",
            0.45f to "asdfghjkl",
            1.05f to "yxcvbnm",
        )
        return buildMap {
            rows.forEachIndexed { rowIndex, (offset, letters) ->
                letters.forEachIndexed { column, letter ->
                    put(letter, (column + offset) to rowIndex.toFloat())
                }
            }
        }
    }
}
