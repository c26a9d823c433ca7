/*
 * The two conversation screens an entry can open: translation or fullscreen.
 */
package art.dinkel.littlewhisperkeyboard

enum class ConversationEntryAction {
    OPEN_TRANSLATION_CONVERSATION,
    OPEN_FULLSCREEN_CONVERSATION,
}
