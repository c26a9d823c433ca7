/*
 * Proposed replacement text for the range start to end within an editor snapshot.
 */
package art.dinkel.littlewhisperkeyboard

data class AssistancePreview(val snapshot: EditorSnapshot, val start: Int, val end: Int, val replacement: String)
