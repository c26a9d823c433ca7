/*
 * Associates a validated language code with a human-readable display name.
 */
package art.dinkel.littlewhisperkeyboard

data class TranslationLanguage(
    val code: TranslationLanguageCode,
    val displayName: String
)
