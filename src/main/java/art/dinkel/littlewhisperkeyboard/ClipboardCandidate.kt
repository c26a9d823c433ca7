/*
 * A clipboard value offered for use, with a display label and a category.
 */
package art.dinkel.littlewhisperkeyboard

data class ClipboardCandidate(val label: String, val value: String, val type: ClipboardCandidateType)
