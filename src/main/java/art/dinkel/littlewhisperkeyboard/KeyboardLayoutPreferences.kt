/*
 * Layout settings that default to dark theme, normal height and a visible number row.
 */
package art.dinkel.littlewhisperkeyboard

data class KeyboardLayoutPreferences(
    val theme: KeyboardTheme = KeyboardTheme.DARK,
    val height: KeyboardHeight = KeyboardHeight.NORMAL,
    val numberRow: Boolean = true,
)
