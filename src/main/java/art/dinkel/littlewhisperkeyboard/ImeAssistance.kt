package art.dinkel.littlewhisperkeyboard

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.launch

/**
 * The assistance rows above the keys: one button per action, the instruction typed on the
 * keyboard itself, and the preview of the draft with apply and discard.
 */
internal fun LittleWhisperImeService.addAssistanceRows(root: LinearLayout, palette: KeyboardPalette) {
    root.addView(
        LinearLayout(this).apply {
            AssistanceAction.entries.forEach { action -> addView(chip(action.label, palette) { startAssistance(action) }) }
        },
    )
    val hint = if (instructionEditing) "Anweisung tippen · ⏎ fertig" else "Anweisung (antippen zum Tippen)"
    root.addView(chip(instruction.ifBlank { hint }, palette) {
        instructionEditing = !instructionEditing
        rebuildKeyboard()
    })
    val draft = preview ?: return
    root.addView(TextView(this).apply {
        text = draft.replacement
        setTextColor(palette.onSurface)
        setPadding(dp(8), dp(4), dp(8), dp(4))
    })
    root.addView(
        LinearLayout(this).apply {
            addView(chip("Übernehmen", palette) { applyAssistancePreview() })
            addView(chip("Verwerfen", palette) {
                preview = null
                rebuildKeyboard()
            })
        },
    )
}

internal fun LittleWhisperImeService.startAssistance(action: AssistanceAction) {
    val snapshot = currentSnapshot()
    val target = snapshot?.let(EditorAssistancePolicy::target)
    if (snapshot == null || target == null) {
        updateStatus("Kein Text für die Assistenz")
        return
    }
    val prompt = EditorAssistancePolicy.prompt(action, target.text, instruction)
    if (prompt == null) {
        updateStatus("${action.label}: Anweisung fehlt")
        return
    }
    val key = apiKeys.loadProviderApiKey(LlmProvider.OPENROUTER)
    if (key == null) {
        updateStatus("OpenRouter-Schlüssel fehlt")
        return
    }
    instructionEditing = false
    preview = null
    requestId += 1
    val id = requestId
    updateStatus("${action.label} …")
    scope.launch { requestAssistance(id, snapshot, settings.providerConfig, prompt, settings, key, target, action) }
}

internal fun LittleWhisperImeService.applyAssistancePreview() {
    val draft = preview ?: return
    val ic = currentInputConnection
    preview = null
    if (ic == null || !editorMatches(draft.snapshot)) {
        updateStatus("Entwurf verworfen · Feld, Text oder Cursor geändert")
    } else {
        ic.beginBatchEdit()
        ic.setSelection(draft.start, draft.end)
        ic.commitText(draft.replacement, 1)
        ic.endBatchEdit()
        assistOpen = false
        updateStatus("Entwurf übernommen")
    }
    rebuildKeyboard()
}
