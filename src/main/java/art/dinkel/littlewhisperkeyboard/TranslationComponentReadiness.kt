/*
 * Pairs a translation status with optional detail text that defaults to null.
 */
package art.dinkel.littlewhisperkeyboard

data class TranslationComponentReadiness(
    val status: TranslationComponentStatus,
    val detail: String? = null
)
