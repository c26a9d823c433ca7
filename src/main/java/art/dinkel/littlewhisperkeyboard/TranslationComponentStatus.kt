/*
 * Six translation component states, carried as the status in TranslationComponentReadiness.
 */
package art.dinkel.littlewhisperkeyboard

enum class TranslationComponentStatus {
    UNKNOWN,
    NOT_DOWNLOADED,
    DOWNLOADING,
    READY_OFFLINE,
    UNAVAILABLE,
    FAILED
}
