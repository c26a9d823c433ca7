package art.dinkel.littlewhisperkeyboard

/**
 * Weight defaults to 1f. Payload is optional and null by default.
 */
data class KeyboardSuggestion(
    val label: String,
    val action: SuggestionAction,
    val weight: Float = 1f,
    val payload: String? = null
)
