/*
 * Immutable bundle of seventeen boolean processing switches; ProcessingRules() turns on ten and
 * leaves seven off, including fixGrammar, autoEnter and vibeMode, and copy() changes single
 * switches while keeping the rest.
 */
package art.dinkel.littlewhisperkeyboard

data class ProcessingRules(
    val removeFillers: Boolean = true,
    val fixGrammar: Boolean = false,
    val autoListFormatting: Boolean = false,
    val spokenPunctuation: Boolean = true,
    val autoCapitalize: Boolean = true,
    val dictionaryCasing: Boolean = true,
    val snippetExpansion: Boolean = true,
    val preserveCode: Boolean = false,
    val addEmojis: Boolean = false,
    val autoEnter: Boolean = false,
    val showGroqActions: Boolean = false,
    val smartStrip: Boolean = true,
    val wordSuggestions: Boolean = true,
    val clipboardSuggestions: Boolean = true,
    val emojiGifActions: Boolean = true,
    val neuralSwipe: Boolean = true,
    val vibeMode: Boolean = false,
)
