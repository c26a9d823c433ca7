/*
 * Models where a transcription's text came from: an on-device recognizer, with an optional
 * recognized language, or text imported from a named producer; both variants reject blank ids when
 * constructed.
 */
package art.dinkel.littlewhisperkeyboard

/**
 * Gemeinsame Herkunft aller Quellen einer Transkription.
 */
sealed interface RecognitionProvenance {
    data class OnDeviceSpeech(
        val recognizerId: String,
        val recognizedLanguageCode: TranslationLanguageCode? = null,
    ) : RecognitionProvenance {
        init {
            require(recognizerId.isNotBlank()) { "Recognizer id is required" }
        }
    }

    data class ImportedRecognizedText(val producerId: String) : RecognitionProvenance {
        init {
            require(producerId.isNotBlank()) { "Producer id is required" }
        }
    }
}
