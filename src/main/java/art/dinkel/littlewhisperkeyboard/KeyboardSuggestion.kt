package art.dinkel.littlewhisperkeyboard

/**
 * Confidence defaults to 1f. Payload is optional and null by default.
 */
data class KeyboardSuggestion(
    val label: String,
    val action: SuggestionAction,
    val confidence: Float = 1f,
    val payload: String? = null
)
