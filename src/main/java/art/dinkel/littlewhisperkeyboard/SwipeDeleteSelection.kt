package art.dinkel.littlewhisperkeyboard

/** Word range that would be removed by a multi-word swipe delete. */
data class SwipeDeleteSelection(
    val words: List<String>,
    val startOffsetFromCursor: Int,
    val endOffsetFromCursor: Int
)
