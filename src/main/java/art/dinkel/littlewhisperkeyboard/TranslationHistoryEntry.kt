package art.dinkel.littlewhisperkeyboard

/**
 * Pairs a past translation with the reason it no longer applies.
 */
data class TranslationHistoryEntry(
    val translation: TranslationResult,
    val invalidation: TranslationInvalidation
)
