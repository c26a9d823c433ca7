package art.dinkel.littlewhisperkeyboard

/**
 * Units differ per field: height in dp, label text in sp, corner radius in dp.
 */
data class KeyboardKeyStyle(
    val heightDp: Int,
    val labelSp: Float,
    val radiusDp: Int,
)
