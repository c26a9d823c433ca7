/*
 * Refines a raw speech transcript using only string and regex rules. In refine, a matching snippet
 * returns at once and the DEVELOPER persona gets its input back untouched. Any other text runs
 * through a fixed chain of rewrites, each switched on by a flag in settings.rules, and a persona
 * step finishes it. Each step reads the previous step's output, so their order matters.
 */
package art.dinkel.littlewhisperkeyboard

import java.util.Locale

/**
 * Deterministic local refiner.
 *
 * Works locally only: no network calls and no LLM calls.
 * It accepts a raw speech-recognition transcript and returns a refined text based on
 * the persona and rules from the keyboard settings.
 */
internal object LittleWhisperProcessor {
    /**
     * Matches "äh", "ähm" or "hm" as whole words, with any number of repeated final letters; the
     * space that replaces them is collapsed by normalizeWhitespace.
     */
    private val fillerRegex = Regex("""\b(ähm+|äh+|hm+)\b""", RegexOption.IGNORE_CASE)
    private val whitespaceRegex = Regex("""\s+""")

    /**
     * Null means expansion is switched off or no trigger matched the trimmed text.
     */
    fun expandUserSnippet(raw: String, settings: KeyboardSettings): String? {
        if (!settings.rules.snippetExpansion) return null
        val original = raw.trim()
        val expanded = expandSnippet(original, settings.snippets)
        return expanded.takeIf { it != original }
    }

    /**
     * A VIBE setting is swapped for FORMAL on a copy, so dictation never gets the vibe rewrite.
     */
    fun refineDictation(raw: String, settings: KeyboardSettings): String {
        return refine(rawInput = raw, settings = if (settings.persona == Persona.VIBE) settings.copy(persona = Persona.FORMAL) else settings)
    }

    fun refine(rawInput: String, settings: KeyboardSettings = KeyboardSettings()): String {
        val raw = rawInput.trim()
        val snippetExpanded = if (settings.rules.snippetExpansion) expandSnippet(raw, settings.snippets) else raw
        // A snippet hit skips every rewrite and the persona step below.
        if (snippetExpanded != raw) return snippetExpanded

        // Returned exactly as given, not even trimmed.
        if (settings.persona == Persona.DEVELOPER) return rawInput

        // Spoken punctuation runs before capitalisation, so "hallo punkt wie geht es" becomes
        // "Hallo. Wie geht es." Dictionary casing runs after capitalisation, so with the term
        // "iPhone", "iphone ist gut" goes to "Iphone ist gut." and then to "iPhone ist gut."
        val base = snippetExpanded
            .let { if (settings.rules.removeFillers && settings.persona != Persona.DEVELOPER) it.replace(fillerRegex, " ") else it }
            .let(::normalizeWhitespace)
            .let { if (settings.rules.spokenPunctuation && settings.persona != Persona.DEVELOPER) applySpokenPunctuation(it) else it }
            .let { if (settings.rules.fixGrammar && settings.persona != Persona.DEVELOPER) sentenceCase(it) else if (settings.rules.autoCapitalize && settings.persona != Persona.DEVELOPER) sentenceCase(it) else it }
            .let { if (settings.rules.fixGrammar && settings.persona != Persona.DEVELOPER) ensureTerminalPunctuation(it) else it }
            .let { if (settings.rules.preserveCode) preserveCodeCasing(it) else it }
            .let { if (settings.rules.dictionaryCasing) applyDictionaryCasing(it, settings.dictionary) else it }
            .let { if (settings.rules.autoListFormatting && settings.persona != Persona.DEVELOPER) formatSpokenList(it) else it }

        return when (settings.persona) {
            Persona.CASUAL -> casual(base, settings.rules.addEmojis)
            Persona.FORMAL -> formal(base, settings.rules.addEmojis)
            Persona.DEVELOPER -> developer(base)
            Persona.VIBE -> vibe(base)
        }.trim()
    }

    /**
     * The first snippet whose trigger equals the whole input, ignoring case, wins. Otherwise the
     * first trigger that starts the input and is followed by a space yields its expansion with the
     * rest on a new line: trigger "sig" and input "sig danke" give the expansion plus "\ndanke".
     */
    private fun expandSnippet(input: String, snippets: List<Snippet>): String {
        val trimmed = input.trim()
        snippets.firstOrNull { it.trigger.equals(trimmed, ignoreCase = true) }?.let { return it.expansion }
        val prefix = snippets.firstOrNull { trimmed.startsWith("${it.trigger} ", ignoreCase = true) } ?: return input
        val rest = trimmed.drop(prefix.trigger.length).trimStart()
        return prefix.expansion.trimEnd() + if (rest.isBlank()) "" else "\n${rest}"
    }

    /**
     * Collapses only spaces and tabs, so line breaks survive.
     */
    private fun normalizeWhitespace(input: String): String =
        input.replace(Regex("[ \t]+"), " ").trim()

    /**
     * Longer cues come before their shorter forms ("neuer absatz" before "absatz"), so no word is
     * left over. Example: "hallo komma wie geht's fragezeichen" becomes "hallo , wie geht's ?",
     * and the cleanup below gives "hallo, wie geht's?".
     */
    private fun applySpokenPunctuation(input: String): String {
        var out = input
        out = out.replace(Regex("""\b(neuer absatz|absatz|paragraph)\b""", RegexOption.IGNORE_CASE), "\n\n")
        out = out.replace(Regex("""\b(neue zeile|newline)\b""", RegexOption.IGNORE_CASE), "\n")
        out = out.replace(Regex("""\b(doppelpunkt|colon)\b""", RegexOption.IGNORE_CASE), ":")
        out = out.replace(Regex("""\b(semikolon|semicolon)\b""", RegexOption.IGNORE_CASE), ";")
        out = out.replace(Regex("""\b(gedankenstrich|dash)\b""", RegexOption.IGNORE_CASE), " — ")
        out = out.replace(Regex("""\b(bindestrich|hyphen)\b""", RegexOption.IGNORE_CASE), "-")
        out = out.replace(Regex("""\b(klammer auf)\b""", RegexOption.IGNORE_CASE), "(")
        out = out.replace(Regex("""\b(klammer zu)\b""", RegexOption.IGNORE_CASE), ")")
        out = out.replace(Regex("""\b(komma|comma)\b""", RegexOption.IGNORE_CASE), ",")
        // "punkt eins" to "punkt drei" are list cues and stay words for formatSpokenList.
        out = out.replace(Regex("""\b(punkt(?!\s+(eins|zwei|drei)\b)|period)\b""", RegexOption.IGNORE_CASE), ".")
        out = out.replace(Regex("""\b(fragezeichen|question mark)\b""", RegexOption.IGNORE_CASE), "?")
        out = out.replace(Regex("""\b(ausrufezeichen|exclamation mark)\b""", RegexOption.IGNORE_CASE), "!")
        // Removes whitespace before a closing mark, newlines included.
        out = out.replace(Regex("""\s+([,.!?:;])"""), "$1")
        out = out.replace(Regex("""\(\s+"""), "(")
        out = out.replace(Regex("""\s+\)"""), ")")
        out = out.replace(Regex(""" ?\n ?"""), "\n")
        return out.trim()
    }

    /**
     * Uppercases the first letter at the start, after a newline, or after '.', '!' or '?' followed
     * by whitespace, and never lowercases. Non-letters leave the flag set, so "3 äpfel" becomes "3
     * Äpfel" and "ja z.B. das" becomes "Ja z.B. Das".
     */
    private fun sentenceCase(input: String): String {
        if (input.isBlank()) return input
        val builder = StringBuilder(input.length)
        var atSentenceStart = true
        input.forEachIndexed { index, ch ->
            if (atSentenceStart && ch.isLetter()) {
                builder.append(ch.uppercaseChar())
                atSentenceStart = false
            } else {
                builder.append(ch)
            }
            if (ch == '\n' || ch in ".!?" && input.getOrNull(index + 1)?.isWhitespace() == true) {
                atSentenceStart = true
            }
        }
        return builder.toString()
    }

    /**
     * Blank input comes back untouched; other text is trimmed and gets a period unless it already
     * ends with '.', '!', '?' or ':'.
     */
    private fun ensureTerminalPunctuation(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return input
        return if (trimmed.last() in listOf('.', '!', '?', ':')) trimmed else "$trimmed."
    }

    /**
     * Regex.escape makes each term literal, and matches are whole-word and case-insensitive. Terms
     * run longest first, so a shorter term applied later sets the casing of its letters even
     * inside a longer match.
     */
    private fun applyDictionaryCasing(input: String, dictionary: List<String>): String {
        var out = input
        dictionary.sortedByDescending { it.length }.forEach { term ->
            out = out.replace(Regex("""\b${Regex.escape(term)}\b""", RegexOption.IGNORE_CASE), term)
        }
        return out
    }

    /**
     * Matching ignores case, so "User id" capitalised at a sentence start still becomes "userId".
     */
    private fun preserveCodeCasing(input: String): String {
        var out = input
        out = out.replace(Regex("""\buser id\b""", RegexOption.IGNORE_CASE), "userId")
        out = out.replace(Regex("""\bis active\b""", RegexOption.IGNORE_CASE), "isActive")
        out = out.replace(Regex("""\bapi key\b""", RegexOption.IGNORE_CASE), "apiKey")
        out = out.replace(Regex("""\baccess token\b""", RegexOption.IGNORE_CASE), "accessToken")
        out = out.replace(Regex("""\brefresh token\b""", RegexOption.IGNORE_CASE), "refreshToken")
        return out
    }

    /**
     * Acts only when a cue ("erstens", "punkt eins" or "liste") is bounded by spaces or the text
     * edges; "erstens, milch" does not count.
     */
    private fun formatSpokenList(input: String): String {
        val hasOrdinalCue = " ${input.lowercase(Locale.ROOT)} ".contains(" erstens ") ||
            input.lowercase(Locale.ROOT).startsWith("erstens ") ||
            " ${input.lowercase(Locale.ROOT)} ".contains(" punkt eins ") ||
            " ${input.lowercase(Locale.ROOT)} ".contains(" liste ")
        if (!hasOrdinalCue) return input
        var out = input
        out = out.replace(Regex("""\berstens\b""", RegexOption.IGNORE_CASE), "\n- ")
        out = out.replace(Regex("""\bzweitens\b""", RegexOption.IGNORE_CASE), "\n- ")
        out = out.replace(Regex("""\bdrittens\b""", RegexOption.IGNORE_CASE), "\n- ")
        out = out.replace(Regex("""\bpunkt eins\b""", RegexOption.IGNORE_CASE), "\n- ")
        out = out.replace(Regex("""\bpunkt zwei\b""", RegexOption.IGNORE_CASE), "\n- ")
        out = out.replace(Regex("""\bpunkt drei\b""", RegexOption.IGNORE_CASE), "\n- ")
        out = out.replace(Regex("""\bliste:?\b""", RegexOption.IGNORE_CASE), "")
        out = out.replace(Regex("""\n\s*[-]\s*"""), "\n- ")
        // Capitalises the first character of each bullet, and blank output falls back to the
        // input. Example: "Liste erstens milch zweitens brot." ends as bullet lines for "Milch"
        // and "Brot.".
        return out.trim().lines().joinToString("\n") { line ->
            if (line.startsWith("- ")) line.take(2) + line.drop(2).replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } else line
        }.ifBlank { input }
    }

    /**
     * Adds " 😊" when enabled, unless the text already ends with it or with "👍", so refining again
     * adds no second emoji.
     */
    private fun casual(input: String, addEmojis: Boolean): String {
        if (input.isBlank()) return input
        val emojiSuffix = if (addEmojis && !input.endsWith("😊") && !input.endsWith("👍")) " 😊" else ""
        return input + emojiSuffix
    }

    private fun formal(input: String, addEmojis: Boolean): String {
        if (input.isBlank()) return input
        val emojiSuffix = if (addEmojis && !input.endsWith("😊") && !input.endsWith("👍")) " 😊" else ""
        return input + emojiSuffix
    }

    private fun developer(input: String): String {
        return input.trim()
    }

    /**
     * Strips politeness and filler phrases, collapses all whitespace including newlines, and drops
     * one trailing period. Example: "Könntest du bitte den Test fixen." becomes "den Test fixen",
     * which starts lowercase because capitalisation ran earlier.
     */
    private fun vibe(input: String): String {
        var out = input
        out = out.replace(Regex("""\b(könntest du bitte|ich würde gerne|es wäre gut wenn|bitte)\b""", RegexOption.IGNORE_CASE), "")
        out = out.replace(Regex("""\b(das heißt|also|im prinzip)\b""", RegexOption.IGNORE_CASE), "")
        out = out.replace(whitespaceRegex, " ").trim().removeSuffix(".")
        return out
    }
}
