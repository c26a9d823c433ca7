/*
 * A text range for assistance with its text, flagging whether a selection exists.
 */
package art.dinkel.littlewhisperkeyboard

data class AssistanceTarget(val start: Int, val end: Int, val text: String, val hasSelection: Boolean)
