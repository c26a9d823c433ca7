/*
 * Keyboard height choices, each carrying a German display label.
 */
package art.dinkel.littlewhisperkeyboard

enum class KeyboardHeight(val label: String) {
    COMPACT("Kompakt"),
    NORMAL("Normal"),
    TALL("Groß"),
}
