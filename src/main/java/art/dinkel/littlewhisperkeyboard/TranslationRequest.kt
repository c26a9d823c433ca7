/*
 * Snapshots a source text and language pair at a revision; only code in the same module can
 * construct or copy it.
 */
package art.dinkel.littlewhisperkeyboard

@ConsistentCopyVisibility
data class TranslationRequest internal constructor(
    val revision: Long,
    val sourceText: String,
    val languagePair: TranslationLanguagePair
)
