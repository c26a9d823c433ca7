/*
 * Value type holding a package name, source text, target text and target language.
 */
package art.dinkel.littlewhisperkeyboard

data class PendingKeyboardTranslation(
    val packageName: String,
    val sourceText: String,
    val targetText: String,
    val targetLanguage: String,
)
