/*
 * Tracks the translation of one recognized utterance as immutable snapshots. start seeds the
 * reviewed text from the recognized source at revision 0. translationRequest captures the current
 * revision, text and pair, and acceptTranslation stores a result only if that capture still
 * matches. Both update methods funnel real changes into invalidate, which bumps the revision and
 * clears the translation.
 */
package art.dinkel.littlewhisperkeyboard

/**
 * Immutable translation state machine.
 *
 * Only one current translation can be accepted, or present Target for
 * pronunciation, at a time: a reviewed-text or language-pair change first
 * archives the older accepted pair, then invalidates current Target. Requests
 * and asynchronous completions include a monotonic revision so stale work can
 * be ignored.
 */
@ConsistentCopyVisibility
data class TranslationSession private constructor(
    val recognizedSource: RecognizedSource,
    val reviewedText: String,
    val languagePair: TranslationLanguagePair,
    val revision: Long,
    val translation: TranslationResult?,
    val history: List<TranslationHistoryEntry>
) {
    /**
     * The revision makes requests unique across edits: text A at revision 0, edited to B and back
     * to A, is now revision 2, so the old request for A no longer matches.
     */
    fun translationRequest(): TranslationRequest =
        TranslationRequest(
            revision = revision,
            sourceText = reviewedText,
            languagePair = languagePair
        )

    fun targetTtsPayload(): TranslationTtsPayload? =
        translation?.let {
            TranslationTtsPayload(
                text = it.targetText,
                languageCode = languagePair.target
            )
        }

    fun updateReviewedText(text: String): TranslationSession {
        // An unchanged value returns the same instance, so the revision stays put and any accepted
        // translation survives.
        if (text == reviewedText) {
            return this
        }
        return invalidate(
            reason = TranslationInvalidation.REVIEWED_TEXT_CHANGED,
            reviewedText = text
        )
    }

    fun updateLanguagePair(pair: TranslationLanguagePair): TranslationSession {
        // Same rule as for text: an equal pair keeps the revision and the current translation.
        if (pair == languagePair) {
            return this
        }
        return invalidate(
            reason = TranslationInvalidation.LANGUAGE_PAIR_CHANGED,
            languagePair = pair
        )
    }

    fun acceptTranslation(
        request: TranslationRequest,
        targetText: String,
        evidence: TranslationEvidence
    ): TranslationSession {
        // Data-class equality compares revision, text and pair, so a reply to a revision-3 request
        // arriving after an edit moved the session to 4 is silently dropped. A second accept for a
        // still-matching request overwrites the translation without archiving it.
        if (request != translationRequest()) {
            return this
        }
        return copy(
            translation = TranslationResult(
                request = request,
                targetText = targetText,
                evidence = evidence
            )
        )
    }

    private fun invalidate(
        reason: TranslationInvalidation,
        reviewedText: String = this.reviewedText,
        languagePair: TranslationLanguagePair = this.languagePair
    ): TranslationSession {
        val currentTranslation = translation
        // History grows only when a translation exists, tagged with why it was discarded, yet the
        // revision advances either way.
        val archivedHistory = if (currentTranslation == null) {
            history
        } else {
            history + TranslationHistoryEntry(
                result = currentTranslation,
                invalidation = reason
            )
        }

        return TranslationSession(
            recognizedSource = recognizedSource,
            reviewedText = reviewedText,
            languagePair = languagePair,
            revision = revision + 1,
            translation = null,
            history = archivedHistory
        )
    }

    companion object {
        fun start(
            source: RecognizedSource,
            languagePair: TranslationLanguagePair
        ): TranslationSession {
            // The reviewed text starts as the recognized text, and no translation or history
            // exists yet.
            return TranslationSession(
                recognizedSource = source,
                reviewedText = source.text,
                languagePair = languagePair,
                revision = 0,
                translation = null,
                history = emptyList()
            )
        }
    }
}
