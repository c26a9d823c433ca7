/*
 * Two invalidation causes: the reviewed text was edited, or the language pair changed.
 */
package art.dinkel.littlewhisperkeyboard

enum class TranslationInvalidation {
    REVIEWED_TEXT_CHANGED,
    LANGUAGE_PAIR_CHANGED
}
