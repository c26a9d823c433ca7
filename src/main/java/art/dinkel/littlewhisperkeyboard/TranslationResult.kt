/*
 * Links a translated text to the request it came from and the evidence of where it came from.
 */
package art.dinkel.littlewhisperkeyboard

data class TranslationResult(
    val request: TranslationRequest,
    val targetText: String,
    val evidence: TranslationEvidence
)
