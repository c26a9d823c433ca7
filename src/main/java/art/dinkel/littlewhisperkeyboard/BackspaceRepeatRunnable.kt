/*
 * Repeats a held backspace: each run adds one pending word, capped at eight, refreshes the delete
 * preview and reposts itself after 520 ms.
 */
package art.dinkel.littlewhisperkeyboard

class BackspaceRepeatRunnable(
    private val gestureSession: Long,
    private val service: LittleWhisperImeService,
) : Runnable {
    override fun run() {
        if (
            gestureSession != service.editorSession ||
            service.isPrivateEditor() ||
            service.instructionEditing
        ) {
            // Returning without reposting ends the loop for a stale gesture.
            return
        }
        service.backspaceRepeating = true
        service.pendingBackspaceWords = (service.pendingBackspaceWords + 1).coerceAtMost(8)
        service.updateBackspaceDeletePreview()
        service.holdHandler.postDelayed(this, 520L)
    }
}
