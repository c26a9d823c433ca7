/*
 * Pairs a translation result with the invalidation reason recorded for it.
 */
package art.dinkel.littlewhisperkeyboard

data class TranslationHistoryEntry(
    val result: TranslationResult,
    val invalidation: TranslationInvalidation
)
