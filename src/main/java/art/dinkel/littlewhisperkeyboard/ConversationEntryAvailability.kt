/*
 * Whether a conversation entry is usable, and otherwise why not: private editor or settings.
 */
package art.dinkel.littlewhisperkeyboard

enum class ConversationEntryAvailability {
    AVAILABLE,
    DISABLED_FOR_PRIVATE_EDITOR,
    DISABLED_IN_SETTINGS,
}
