package art.dinkel.littlewhisperkeyboard

object KeyboardPreferenceEngine {
    /**
     * Each cycle wraps from its last value back to its first.
     */
    fun nextTheme(current: KeyboardTheme): KeyboardTheme = when (current) {
        KeyboardTheme.DARK -> KeyboardTheme.LIGHT
        KeyboardTheme.LIGHT -> KeyboardTheme.AMOLED
        KeyboardTheme.AMOLED -> KeyboardTheme.DARK
    }

    fun nextHeight(current: KeyboardHeight): KeyboardHeight = when (current) {
        KeyboardHeight.COMPACT -> KeyboardHeight.NORMAL
        KeyboardHeight.NORMAL -> KeyboardHeight.TALL
        KeyboardHeight.TALL -> KeyboardHeight.COMPACT
    }

    /**
     * Key height, label size and corner radius grow by 10 dp, 2 sp and 2 dp per step.
     */
    fun keyStyle(height: KeyboardHeight): KeyboardKeyStyle = when (height) {
        KeyboardHeight.COMPACT -> KeyboardKeyStyle(heightDp = 52, labelSp = 19f, radiusDp = 8)
        KeyboardHeight.NORMAL -> KeyboardKeyStyle(heightDp = 62, labelSp = 21f, radiusDp = 10)
        KeyboardHeight.TALL -> KeyboardKeyStyle(heightDp = 72, labelSp = 23f, radiusDp = 12)
    }

    fun palette(theme: KeyboardTheme): KeyboardPalette = when (theme) {
        KeyboardTheme.DARK -> KeyboardPalette(
            background = 0xFF171A22.toInt(),
            surface = 0xFF303437.toInt(),
            special = 0xFF374857.toInt(),
            accent = 0xFF2F343B.toInt(),
            onSurface = 0xFFE8EEF2.toInt(),
            onAccent = 0xFF6D737C.toInt()
        )
        KeyboardTheme.LIGHT -> KeyboardPalette(
            background = 0xFFF8FAFC.toInt(),
            surface = 0xFFE2E8F0.toInt(),
            special = 0xFFCBD5E1.toInt(),
            accent = 0xFF2563EB.toInt(),
            onSurface = 0xFF0F172A.toInt(),
            onAccent = 0xFF475569.toInt()
        )
        KeyboardTheme.AMOLED -> KeyboardPalette(
            background = 0xFF000000.toInt(),
            surface = 0xFF111111.toInt(),
            special = 0xFF1F2937.toInt(),
            accent = 0xFF22C55E.toInt(),
            onSurface = 0xFFFFFFFF.toInt(),
            onAccent = 0xFFB3B3B3.toInt()
        )
    }

    fun visibleLetterRows(): List<String> = listOf("qwertzuiop", "asdfghjkl", "yxcvbnm")

    fun longPressVariant(rawChar: Char, shift: Boolean): String {
        // Matching on the lowercase form lets shifted keys still find a variant. Keys without one
        // return rawChar unchanged.
        val lower = rawChar.lowercaseChar()
        val variant = when (lower) {
            'a' -> "ä"
            'e' -> "€"
            'o' -> "ö"
            's' -> "ß"
            'u' -> "ü"
            else -> rawChar.toString()
        }
        // "ß" and "€" stay as they are even with shift. uppercase() would turn "ß" into the
        // two-character "SS".
        return if (shift && variant != "€" && variant != "ß") variant.uppercase() else variant
    }

    fun toggleShift(current: ShiftState): ShiftState = when (current) {
        ShiftState.OFF -> ShiftState.ONCE
        ShiftState.ONCE -> ShiftState.LOCKED
        ShiftState.LOCKED -> ShiftState.OFF
    }

    /**
     * Only ONCE falls back to OFF after a letter is committed. LOCKED persists.
     */
    fun afterLetterCommit(current: ShiftState): ShiftState = when (current) {
        ShiftState.ONCE -> ShiftState.OFF
        else -> current
    }

    /**
     * Both ONCE and LOCKED produce uppercase letters.
     */
    fun shouldUppercase(current: ShiftState): Boolean = current != ShiftState.OFF

    fun deletePreviousWordLength(beforeCursor: String): Int {
        if (beforeCursor.isEmpty()) return 0
        var index = beforeCursor.length
        // Trailing whitespace is skipped first, so "foo bar  " gives 5 (two spaces plus "bar"). An
        // all-whitespace string is removed entirely.
        while (index > 0 && beforeCursor[index - 1].isWhitespace()) index -= 1
        while (index > 0 && !beforeCursor[index - 1].isWhitespace()) index -= 1
        return beforeCursor.length - index
    }

    /**
     * Distance to move the text cursor one word to the left.
     *
     * Returns a negative number representing how many characters to move the
     * cursor to the left. The rule is: first skip trailing whitespace before
     * the cursor, then skip the previous non-whitespace blob.
     */
    fun cursorWordLeftDistance(beforeCursor: String): Int {
        // Unlike deletePreviousWordLength, blank text yields 0, so the cursor never moves across
        // whitespace alone.
        if (beforeCursor.isBlank()) return 0
        var index = beforeCursor.length
        while (index > 0 && beforeCursor[index - 1].isWhitespace()) index -= 1
        while (index > 0 && !beforeCursor[index - 1].isWhitespace()) index -= 1
        return index - beforeCursor.length
    }

    /**
     * Distance to move the text cursor one word to the right.
     *
     * Returns a positive number representing how many characters to move the
     * cursor to the right. The rule is: first skip leading whitespace after
     * the cursor, then skip the next non-whitespace blob.
     */
    fun cursorWordRightDistance(afterCursor: String): Int {
        // Blank text yields 0. "  foo bar" gives 5: two spaces plus "foo".
        if (afterCursor.isBlank()) return 0
        var index = 0
        while (index < afterCursor.length && afterCursor[index].isWhitespace()) index += 1
        while (index < afterCursor.length && !afterCursor[index].isWhitespace()) index += 1
        return index
    }
}
