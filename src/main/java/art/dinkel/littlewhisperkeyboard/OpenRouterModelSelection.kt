package art.dinkel.littlewhisperkeyboard

/**
 * Models chosen from the OpenRouter catalog; only the text model is always present.
 */
data class OpenRouterModelSelection(
    val text: String,
    val voice: String?,
    val transcription: String?,
)
