/*
 * Decides whether a changed preference key requires a keyboard refresh by checking it against a
 * fixed set of key names.
 */
package art.dinkel.littlewhisperkeyboard

internal object SettingsRefreshPolicy {
    private val keyboardAffectingKeys = setOf(
        "persona",
        "remove_fillers",
        "fix_grammar",
        "auto_lists",
        "spoken_punctuation",
        "auto_capitalize",
        "dictionary_casing",
        "snippet_expansion",
        "preserve_code",
        "add_emojis",
        "auto_enter",
        "show_groq_actions",
        "smart_strip",
        "word_suggestions",
        "clipboard_suggestions",
        "emoji_gif_actions",
        "neural_swipe",
        "output_language",
        "visualizer_style",
        "dictionary",
        "snippets",
        "theme",
        "height",
        "number_row",
        "llm_model_openrouter",
    )

    /**
     * A null key, like any unlisted key, returns false. A new setting that changes the keyboard
     * must be added to the set, or its change will not trigger a refresh.
     */
    fun shouldRefreshKeyboard(changedKey: String?): Boolean =
        changedKey in keyboardAffectingKeys
}
