package art.dinkel.littlewhisperkeyboard

/**
 * All six colors are required; unlike layout preferences, none has a default.
 */
data class KeyboardPalette(
    val backgroundColor: Int,
    val keyColor: Int,
    val secondaryKeyColor: Int,
    val accentColor: Int,
    val textColor: Int,
    val mutedTextColor: Int,
)
