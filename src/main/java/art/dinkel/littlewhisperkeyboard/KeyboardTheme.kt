/*
 * Named color themes for the keyboard, each with its German display label.
 */
package art.dinkel.littlewhisperkeyboard

enum class KeyboardTheme(val label: String) {
    DARK("Dunkel"),
    LIGHT("Hell"),
    AMOLED("AMOLED"),
}
