/*
 * The four text-assistance operations, each carrying the German label shown for it.
 */
package art.dinkel.littlewhisperkeyboard

enum class AssistanceAction(val label: String) { REWRITE("Umformulieren"), SHORTEN("Kürzen"), TRANSLATE("Übersetzen"), REPLY("Antwort") }
