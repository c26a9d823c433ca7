/*
 * Target text paired with the target language code for speech output.
 */
package art.dinkel.littlewhisperkeyboard

data class TranslationTtsPayload(
    val text: String,
    val languageCode: TranslationLanguageCode
)
