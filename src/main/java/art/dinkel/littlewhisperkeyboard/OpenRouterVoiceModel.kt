/*
 * Value type holding a model id, a display label and the set of supported languages.
 */
package art.dinkel.littlewhisperkeyboard

data class OpenRouterVoiceModel(
    val id: String,
    val label: String,
    val supportedLanguages: Set<String>,
)
