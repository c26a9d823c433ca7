/*
 * A labelled conversation entry tied to an action, where enabled is true only when availability is
 * AVAILABLE.
 */
package art.dinkel.littlewhisperkeyboard

data class ConversationEntry(
    val label: String,
    val action: ConversationEntryAction,
    val availability: ConversationEntryAvailability,
) {
    val enabled: Boolean get() = availability == ConversationEntryAvailability.AVAILABLE
}
