/*
 * One catalog model. parse builds it only after every field check passes, with its languages
 * already deduplicated.
 */
package art.dinkel.littlewhisperkeyboard

data class WhisperModelPack(
    val id: String,
    val name: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val license: String,
    val sourceUrl: String,
    val languages: Set<String>
)
