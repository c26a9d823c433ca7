/*
 * Finishes a hold-to-dictate recording by transcribing the samples on the IO dispatcher. It uses
 * the remote route when both key and model are given, otherwise the local model, and falls back to
 * local when the remote attempt fails. Only once the editor still matches the snapshot does it
 * clear listening state and then commit the trimmed text or report why nothing was inserted.
 */
package art.dinkel.littlewhisperkeyboard

import android.view.inputmethod.InputConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

suspend fun LittleWhisperImeService.finishHoldRecording(
    remoteKey: String?,
    remoteModel: String?,
    expected: EditorSnapshot,
    samples: FloatArray,
    localModel: WhisperModelFile?,
    targetConnection: InputConnection?,
) {
    val remoteReady = remoteKey != null && remoteModel != null
    val primary = runCatching {
        withContext(Dispatchers.IO) {
            if (remoteReady) {
                OpenRouterAudioTranscriptionClient().transcribe(
                    remoteKey!!,
                    remoteModel!!,
                    samples,
                )
            } else {
                // With neither route available, error throws and runCatching records it as a
                // failure.
                localModel?.let { WhisperNative.transcribe(it, samples, Locale.getDefault().language) } ?: error(
                    "Kein Diktatweg verfügbar",
                )
            }
        }
    }
    // Falls back to the local model when the remote transcription fails.
    val result = primary.recoverCatching { failure ->
        if (!remoteReady || localModel == null) throw failure
        withContext(Dispatchers.IO) {
            WhisperNative.transcribe(localModel, samples, Locale.getDefault().language)
        }
    }
    // Checked after the slow transcription, so a changed editor discards the result before any
    // listening state is cleared.
    if (!editorMatches(expected)) {
        invalidateEditorSession()
        rebuildKeyboard()
        updateStatus("Diktat verworfen · Editor geändert")
        return
    }
    isListening = false
    recordingInputConnection = null
    restoreFocusedRecordingMode()
    result
        .onSuccess { raw ->
            if (raw.isBlank()) {
                rebuildKeyboard()
                updateStatus("Kein Text erkannt")
            } else {
                commitRefined(raw.trim(), targetConnection, expected = expected)
            }
        }
        .onFailure {
            rebuildKeyboard()
            // The message names the route tried first, even when the local fallback is what
            // failed.
            updateStatus(
                if (remoteReady) "OpenRouter-Diktat fehlgeschlagen"
                else "Lokale Transkription fehlgeschlagen",
            )
        }
}
