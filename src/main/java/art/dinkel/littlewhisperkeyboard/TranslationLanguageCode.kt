/*
 * Wraps a language code that can be built only through the normalizing, validating factory.
 */
package art.dinkel.littlewhisperkeyboard

import java.util.Locale

@JvmInline
value class TranslationLanguageCode private constructor(val value: String) {
    companion object {
        fun of(value: String): TranslationLanguageCode {
            // Locale.ROOT keeps lowercasing independent of the device locale, so " EN " becomes
            // "en", while "en-US" fails the regex.
            val normalized = value.trim().lowercase(Locale.ROOT)
            require(normalized.matches(Regex("[a-z]{2,3}"))) {
                "Language code must be a 2–3 letter primary subtag"
            }
            return TranslationLanguageCode(normalized)
        }
    }
}
