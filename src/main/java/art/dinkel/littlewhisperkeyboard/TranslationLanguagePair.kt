/*
 * Holds a directional code pair and rejects, at construction, codes outside the ML Kit catalog or
 * two equal codes.
 */
package art.dinkel.littlewhisperkeyboard

data class TranslationLanguagePair(
    val source: TranslationLanguageCode,
    val target: TranslationLanguageCode
) {
    init {
        require(MlKitTranslationLanguages.isSupported(source)) {
            "Source language is not in the ML Kit catalog"
        }
        require(MlKitTranslationLanguages.isSupported(target)) {
            "Target language is not in the ML Kit catalog"
        }
        // Equality compares the normalized strings, so en→en throws.
        require(source != target) { "Source and target languages must differ" }
    }
}
