/*
 * Trims keys and treats blank as null; masks show the first six and last four characters, or four
 * dots for eight or fewer.
 */
package art.dinkel.littlewhisperkeyboard

object ApiKeySanitizer {
    fun normalizeGroqApiKey(value: String): String? = value.trim().ifBlank { null }
    fun mask(value: String?): String {
        val cleaned = normalizeGroqApiKey(value.orEmpty()) ?: return "nicht gesetzt"
        return if (cleaned.length <= 8) "••••" else "${cleaned.take(6)}…${cleaned.takeLast(4)}"
    }
}
