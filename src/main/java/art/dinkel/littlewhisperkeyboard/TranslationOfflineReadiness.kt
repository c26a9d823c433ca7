/*
 * Derives translation and target-speech gates from per-component statuses; recognition status
 * affects neither gate.
 */
package art.dinkel.littlewhisperkeyboard

/**
 * Offline readiness of each translation component; every component defaults
 * to UNKNOWN.
 */
data class TranslationOfflineReadiness(
    val recognition: TranslationComponentReadiness = TranslationComponentReadiness(TranslationComponentStatus.UNKNOWN),
    val translationModel: TranslationComponentReadiness = TranslationComponentReadiness(TranslationComponentStatus.UNKNOWN),
    val textToSpeech: TranslationComponentReadiness = TranslationComponentReadiness(TranslationComponentStatus.UNKNOWN)
) {
    /**
     * Any status other than READY_OFFLINE, including the default UNKNOWN, yields false.
     */
    val isReadyForTranslation: Boolean
        get() = translationModel.status == TranslationComponentStatus.READY_OFFLINE

    /**
     * Checked separately from the translation model, so either gate can be true on its own.
     */
    val isReadyForTargetSpeech: Boolean
        get() = textToSpeech.status == TranslationComponentStatus.READY_OFFLINE
}
