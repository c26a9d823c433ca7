/*
 * Makes layout decisions for the keyboard UI: which conversation entries are available, which rows
 * sit above the keys, which Groq and quick actions to show, and how each quick action is
 * processed. Each function maps its arguments straight to values with no shared state, so the
 * calls can come in any order.
 */
package art.dinkel.littlewhisperkeyboard

object KeyboardUiPlanner {
    const val HOLD_TO_RECORD_DELAY_MILLIS = 250L

    fun translationConversationEntry(privateEditor: Boolean): ConversationEntry = ConversationEntry(
        "Übersetzen",
        ConversationEntryAction.OPEN_TRANSLATION_CONVERSATION,
        if (privateEditor) ConversationEntryAvailability.DISABLED_FOR_PRIVATE_EDITOR else ConversationEntryAvailability.AVAILABLE,
    )

    fun fullscreenConversationEntry(enabledInSettings: Boolean): ConversationEntry = ConversationEntry(
        "Gespräch",
        ConversationEntryAction.OPEN_FULLSCREEN_CONVERSATION,
        if (enabledInSettings) ConversationEntryAvailability.AVAILABLE else ConversationEntryAvailability.DISABLED_IN_SETTINGS,
    )


    /**
     * Only assistOpen and privateEditor affect the result: the Groq row is added only when assist
     * is open in a non-private editor.
     */
    fun rowsAboveKeys(groqActive: Boolean, showGroqActions: Boolean, assistOpen: Boolean = false, privateEditor: Boolean = false): List<KeyboardTopRow> =
        if (assistOpen && !privateEditor) listOf(KeyboardTopRow.VOICE_CONTROLS, KeyboardTopRow.GROQ_ACTIONS) else listOf(KeyboardTopRow.VOICE_CONTROLS)

    fun groqFeatureActions(beforeCursor: String): List<GroqFeatureAction> = if (beforeCursor.isBlank()) {
        listOf(GroqFeatureAction.SUGGESTIONS, GroqFeatureAction.CONTINUE, GroqFeatureAction.TONE, GroqFeatureAction.SHORTEN, GroqFeatureAction.REPLY)
    } else listOf(GroqFeatureAction.SUGGESTIONS, GroqFeatureAction.CONTINUE, GroqFeatureAction.TONE, GroqFeatureAction.SHORTEN, GroqFeatureAction.REPLY)

    fun featureActions(groqActive: Boolean, beforeCursor: String): List<GroqFeatureAction> = if (groqActive) groqFeatureActions(beforeCursor) else emptyList()

    fun compactVoiceActions(hasRefineTarget: Boolean, hasClipboard: Boolean, hasHistory: Boolean): List<SuggestionAction> =
        buildList {
            add(SuggestionAction.REFINE_LAST_TEXT)
            if (hasClipboard) add(SuggestionAction.PASTE_CLIPBOARD)
            if (hasHistory) add(SuggestionAction.PASTE_LAST_HISTORY)
            // Adds whichever paste actions are still absent, so the result always holds all three
            // actions and the flags only set their order. For example, hasClipboard false and
            // hasHistory true gives refine, history, clipboard.
            while (size < 3) when {
                !contains(SuggestionAction.PASTE_CLIPBOARD) -> add(SuggestionAction.PASTE_CLIPBOARD)
                !contains(SuggestionAction.PASTE_LAST_HISTORY) -> add(SuggestionAction.PASTE_LAST_HISTORY)
                else -> break
            }
        }.take(3)

    /**
     * The when has no else, so a SuggestionAction value without a branch here makes this fail to
     * compile.
     */
    fun quickActionProcessing(action: SuggestionAction, groqActive: Boolean): QuickActionProcessing = when (action) {
        SuggestionAction.REFINE_LAST_TEXT -> if (groqActive) QuickActionProcessing.GROQ_REFINEMENT else QuickActionProcessing.LOCAL_REFINEMENT
        SuggestionAction.PASTE_CLIPBOARD, SuggestionAction.PASTE_LAST_HISTORY,
        SuggestionAction.INSERT_WORD, SuggestionAction.INSERT_CLIPBOARD_PART,
        SuggestionAction.INSERT_EMOJI, SuggestionAction.GIF_SEARCH -> QuickActionProcessing.DIRECT_INSERT
    }
}
