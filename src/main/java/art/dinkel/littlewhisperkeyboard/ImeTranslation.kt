package art.dinkel.littlewhisperkeyboard

import android.content.Intent

/** Opens the translation conversation for the app whose editor is focused. */
internal fun LittleWhisperImeService.openTranslationConversation() {
    startActivity(
        Intent(this, TranslationConversationActivity::class.java)
            .putExtra(TranslationConversationActivity.EXTRA_PACKAGE_NAME, currentInputEditorInfo?.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Commits a translation handed back for the app now being typed into, once. */
internal fun LittleWhisperImeService.commitPendingTranslation() {
    val handoff = KeyboardTranslationHandoff(this)
    val pending = handoff.load() ?: return
    if (pending.packageName != currentInputEditorInfo?.packageName) return
    currentInputConnection?.commitText(pending.targetText, 1) ?: return
    handoff.clear()
    updateStatus("Übersetzung eingefügt")
}
