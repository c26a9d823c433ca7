/*
 * Fixed set of persona choices, each carrying only a display label.
 */
package art.dinkel.littlewhisperkeyboard

enum class Persona(val label: String) {
    CASUAL("Casual"),
    FORMAL("Formal"),
    DEVELOPER("Developer"),
    VIBE("Vibe"),
}
