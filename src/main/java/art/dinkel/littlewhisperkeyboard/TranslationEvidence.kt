/*
 * Tags where a translation came from: either on-device ML Kit or a source described by the
 * integration.
 */
package art.dinkel.littlewhisperkeyboard

sealed interface TranslationEvidence {
    data class OnDeviceMlKit(
        val modelVersion: String? = null
    ) : TranslationEvidence

    data class IntegrationReported(
        val description: String
    ) : TranslationEvidence {
        init {
            // A blank description throws IllegalArgumentException.
            require(description.isNotBlank()) { "Evidence description is required" }
        }
    }
}
