package art.dinkel.littlewhisperkeyboard

/**
 * Units differ per field: height in dp, text in sp, padding in raw pixels.
 */
data class KeyboardKeyStyle(
    val heightDp: Int,
    val textSp: Float,
    val verticalPaddingPx: Int,
)
