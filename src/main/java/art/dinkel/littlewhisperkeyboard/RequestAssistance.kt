/*
 * Runs an instruction-mode refinement of the prompt on the IO dispatcher. The result is used only
 * if the request id is still current and the editor still matches the snapshot. A success becomes
 * a preview, sets assistOpen and rebuilds the keyboard; a failure only updates the status and
 * leaves the text unchanged.
 */
package art.dinkel.littlewhisperkeyboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LittleWhisperImeService.requestAssistance(
    id: Long,
    snapshot: EditorSnapshot,
    config: LlmProviderConfig,
    prompt: String,
    settings: KeyboardSettings,
    key: String,
    target: AssistanceTarget,
    action: AssistanceAction,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            RefinementClientFactory.create(config).refine(
                prompt,
                settings,
                key,
                GroqRefinementMode.INSTRUCTION,
            )
        }
    }
    if (id != requestId || !editorMatches(snapshot)) {
        updateStatus("Entwurf verworfen · Feld, Text oder Cursor geändert")
        return
    }
    result.onSuccess { text ->
        preview = EditorAssistancePolicy.preview(snapshot, target, action, text)
        assistOpen = true
        rebuildKeyboard()
        // assistOpen stays set even when the policy yields no preview.
        if (preview == null) updateStatus("Kein verwendbarer Entwurf")
    }.onFailure {
        updateStatus("Assistenz fehlgeschlagen · Original unverändert")
    }
}
