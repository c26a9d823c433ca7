/*
 * Decides from pixel deltas and screen density whether a touch move is a space-bar cursor gesture
 * or a letter glide.
 */
package art.dinkel.littlewhisperkeyboard

import kotlin.math.abs

object KeyboardTouchPolicy {
    const val SPACE_CURSOR_MOVE_THRESHOLD_DP = 48

    fun shouldTreatSpaceMoveAsCursorGesture(deltaPx: Float, density: Float): Boolean =
        abs(deltaPx) >= SPACE_CURSOR_MOVE_THRESHOLD_DP * density

    const val LETTER_GLIDE_START_THRESHOLD_DP = 18

    /**
     * At density 2, dx 40 and dy 30 pass the 36 px minimum but fail 40 ≥ 45, so no glide starts.
     */
    fun shouldStartLetterGlide(deltaXPx: Float, deltaYPx: Float, density: Float): Boolean =
        abs(deltaXPx) >= LETTER_GLIDE_START_THRESHOLD_DP * density &&
            abs(deltaXPx) >= abs(deltaYPx) * 1.5f

    const val LETTER_GLIDE_MIN_TRACE_LENGTH = 4

    fun shouldCommitLetterGlide(trace: String): Boolean =
        trace.length >= LETTER_GLIDE_MIN_TRACE_LENGTH
}
