/*
 * Pairs a recognized text with the provenance that produced it.
 */
package art.dinkel.littlewhisperkeyboard

data class RecognizedSource(
    val text: String,
    val provenance: RecognitionProvenance,
)
