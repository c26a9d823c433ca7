/*
 * Holds the fixed list of translation language codes, wrapped once as TranslationLanguageCode
 * values, and answers membership checks against it; the conversation screen builds both language
 * spinners from this same list.
 */
package art.dinkel.littlewhisperkeyboard

/**
 * Language codes that ML Kit's on-device translation offers, in alphabetical order.
 */
object MlKitTranslationLanguages {
    val codes: List<TranslationLanguageCode> = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et",
        "fa", "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja",
        "ka", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru",
        "sk", "sl", "sq", "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    ).map(TranslationLanguageCode::of)

    fun isSupported(code: TranslationLanguageCode): Boolean = code in codes
}
