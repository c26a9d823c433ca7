/*
 * Immutable capture of one editor field's text and selection; it is valid only when both selection
 * ends lie within the text, in either order.
 */
package art.dinkel.littlewhisperkeyboard

data class EditorSnapshot(
    val session: Long,
    val revision: Long,
    val packageName: String,
    val fieldId: Int,
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
) {
    val valid: Boolean
        get() =
            selectionStart in 0..text.length && selectionEnd in 0..text.length
}
