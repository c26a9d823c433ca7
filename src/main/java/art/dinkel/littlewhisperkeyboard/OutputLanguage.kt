/*
 * Output-language choices, each with a display label and a prompt name that only ORIGINAL leaves
 * null.
 */
package art.dinkel.littlewhisperkeyboard

enum class OutputLanguage(val label: String, val promptName: String?) {
    ORIGINAL("Originalsprache", null),
    GERMAN("Deutsch", "German"),
    ENGLISH("Englisch", "English"),
    SPANISH("Spanisch", "Spanish"),
    FRENCH("Französisch", "French"),
    ITALIAN("Italienisch", "Italian"),
}
