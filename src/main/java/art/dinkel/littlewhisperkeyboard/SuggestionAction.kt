/*
 * Seven distinct suggestion action kinds, ordered by declaration.
 */
package art.dinkel.littlewhisperkeyboard

enum class SuggestionAction {
    REFINE_LAST_TEXT,
    PASTE_CLIPBOARD,
    PASTE_LAST_HISTORY,
    INSERT_WORD,
    INSERT_CLIPBOARD_PART,
    INSERT_EMOJI,
    GIF_SEARCH
}
