/*
 * Holds six Int values, one per named palette role, compared by value.
 */
package art.dinkel.littlewhisperkeyboard

data class KeyboardPalette(
    val background: Int,
    val surface: Int,
    val special: Int,
    val accent: Int,
    val onSurface: Int,
    val onAccent: Int,
)
