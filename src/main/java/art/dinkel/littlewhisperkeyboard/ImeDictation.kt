package art.dinkel.littlewhisperkeyboard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.ViewGroup
import android.view.inputmethod.InputConnection
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Diktat: Mikrofontaste halten nimmt auf (Whisper/OpenRouter), Leertaste halten nutzt Androids SpeechRecognizer. */
class ImeDictation(private val service: LittleWhisperImeService) {
    private var recorder: AudioRecord? = null
    private var captureThread: Thread? = null
    @Volatile private var capturing = false
    private var captured = FloatArray(0)
    private var recordingSnapshot: EditorSnapshot? = null
    private var processing = false

    private var recognizer: SpeechRecognizer? = null
    private var speechSnapshot: EditorSnapshot? = null
    private var speechConnection: InputConnection? = null
    private var spaceHeld = false
    private var releaseRequested = false
    private var recognizerEnded = false
    private var buffered = ""
    private val releaseTimeout = Runnable {
        resolve(SpeechReleaseTimeoutPolicy.onReleaseCallbackTimeout(releaseRequested, buffered), SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
    }

    fun startHoldRecording() {
        // A hold while the last recording is processed would be reset by its finish.
        if (recorder != null || processing) return
        if (service.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            service.updateStatus(speechErrorMessage(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS))
            return
        }
        val snapshot = service.currentSnapshot() ?: return
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(FRAME * 2)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            service.updateStatus(speechErrorMessage(SpeechRecognizer.ERROR_AUDIO))
            return
        }
        recorder = record
        recordingSnapshot = snapshot
        service.recordingInputConnection = service.currentInputConnection
        service.isListening = true
        showVisualizer()
        service.updateStatus(RecordingVisualizerPolicy.statusLabel(false))
        capturing = true
        record.startRecording()
        captureThread = Thread { captured = capture(record) }.apply { start() }
    }

    /** Reads 16-bit frames until release and shows each frame's peak in the visualizer. */
    private fun capture(record: AudioRecord): FloatArray {
        val frame = ShortArray(FRAME)
        var samples = FloatArray(SAMPLE_RATE)
        var count = 0
        while (capturing) {
            val n = record.read(frame, 0, frame.size)
            if (n <= 0) continue
            if (count + n > samples.size) samples = samples.copyOf(samples.size * 2)
            var peak = 0
            for (i in 0 until n) {
                samples[count++] = frame[i] / 32768f
                peak = maxOf(peak, abs(frame[i].toInt()))
            }
            service.holdHandler.post {
                if (!capturing) return@post
                service.visualizerView.updateFrame(peak, service.settings.visualizerStyle)
                service.updateStatus(RecordingVisualizerPolicy.statusLabel(RecordingVisualizerPolicy.speechDetected(peak)))
            }
        }
        return samples.copyOf(count)
    }

    /**
     * Adds the visualizer under the status line without a rebuild: removing the held key's view
     * would cancel its touch and end the hold at once (the space drag too, so speech holds
     * leave the keyboard as it is).
     */
    private fun showVisualizer() {
        val root = service.statusView.parent as? ViewGroup ?: return
        if (service.visualizerView.parent != null) return
        root.addView(service.visualizerView, root.indexOfChild(service.statusView) + 1, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, service.dp(56)))
    }

    fun releaseHoldRecording() {
        val connection = service.recordingInputConnection
        val samples = stopCapture() ?: return
        val snapshot = recordingSnapshot ?: return
        service.updateStatus("Verarbeite Diktat …")
        val key = service.apiKeys.loadProviderApiKey(LlmProvider.OPENROUTER)
        val model = service.settingsStore.loadOpenRouterTranscriptionModel()
        val localModel = WhisperModelStore.modelFile(service)
        processing = true
        service.scope.launch {
            try {
                service.finishHoldRecording(key, model, snapshot, samples, localModel, connection)
            } finally {
                processing = false
            }
        }
    }

    private fun stopCapture(): FloatArray? {
        val record = recorder ?: return null
        capturing = false
        captureThread?.join()
        record.stop()
        record.release()
        recorder = null
        captureThread = null
        return captured
    }

    fun startSpeechHold() {
        if (recognizer != null) endSpeech()
        val snapshot = service.currentSnapshot() ?: return
        speechSnapshot = snapshot
        speechConnection = service.currentInputConnection
        spaceHeld = true
        releaseRequested = false
        recognizerEnded = false
        buffered = ""
        recognizer = SpeechRecognizer.createSpeechRecognizer(service).apply {
            setRecognitionListener(listener)
            startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
            )
        }
        service.updateStatus("Höre zu · Leertaste loslassen zum Einfügen")
    }

    fun releaseSpeechHold() {
        val active = recognizer ?: return
        spaceHeld = false
        releaseRequested = true
        if (recognizerEnded) {
            resolve(SpeechReleasePolicy.onRecoverableEmptySignal(false, true, buffered), SpeechRecognizer.ERROR_NO_MATCH)
            return
        }
        active.stopListening()
        service.holdHandler.postDelayed(releaseTimeout, SpeechReleaseTimeoutPolicy.RELEASE_CALLBACK_TIMEOUT_MILLIS)
        service.updateStatus("Verarbeite Sprache …")
    }

    fun cancelSpeechHold() {
        if (recognizer == null) return
        endSpeech()
        service.updateStatus("")
    }

    fun stop() {
        stopCapture()
        if (recognizer != null) endSpeech()
        service.isListening = false
        service.recordingInputConnection = null
    }

    private fun endSpeech() {
        service.holdHandler.removeCallbacks(releaseTimeout)
        recognizer?.destroy()
        recognizer = null
        spaceHeld = false
    }

    private fun resolve(outcome: SpeechReleaseOutcome, error: Int) {
        when (outcome) {
            SpeechReleaseOutcome.KEEP_BUFFER_FOR_RELEASE -> recognizerEnded = true
            SpeechReleaseOutcome.COMMIT_BUFFERED_TRANSCRIPT -> {
                val text = buffered.trim()
                val snapshot = speechSnapshot ?: return
                val connection = speechConnection
                endSpeech()
                service.scope.launch { service.commitRefined(text, connection, snapshot) }
            }
            SpeechReleaseOutcome.SHOW_NO_SPEECH -> {
                endSpeech()
                service.updateStatus(speechErrorMessage(SpeechRecognizer.ERROR_SPEECH_TIMEOUT))
            }
            SpeechReleaseOutcome.REPORT_ERROR -> {
                endSpeech()
                service.updateStatus(speechErrorMessage(error))
            }
        }
    }

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { buffered = it }
            resolve(SpeechReleasePolicy.onRecoverableEmptySignal(spaceHeld, releaseRequested, buffered), SpeechRecognizer.ERROR_NO_MATCH)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { buffered = it }
        }

        override fun onError(error: Int) {
            resolve(
                SpeechReleasePolicy.onError(error, SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT, spaceHeld, releaseRequested, buffered),
                error,
            )
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private companion object {
        const val SAMPLE_RATE = OpenRouterAudioTranscriptionClient.SAMPLE_RATE
        const val FRAME = 1_024
    }
}

/** Snippet, sonst KI-Korrektur (OpenRouter-Schlüssel gespeichert) oder lokale Korrektur; fügt ins erfasste Feld ein. */
suspend fun LittleWhisperImeService.commitRefined(raw: String, targetConnection: InputConnection?, expected: EditorSnapshot) {
    val current = settings
    val key = apiKeys.loadProviderApiKey(LlmProvider.OPENROUTER)
    val refined = LittleWhisperProcessor.expandUserSnippet(raw, current)
        ?: key?.let { runCatching { withContext(Dispatchers.IO) { refineResult(current, raw, it) } }.getOrNull() }
        ?: LittleWhisperProcessor.refineDictation(raw, current)
    if (!editorMatches(expected)) {
        invalidateEditorSession()
        rebuildKeyboard()
        updateStatus("Diktat verworfen · Editor geändert")
        return
    }
    val committed = targetConnection?.commitText(refined, 1) == true
    val fallback = currentInputConnection.takeIf {
        InputCommitPolicy.shouldRetryCurrentConnection(targetConnection != null, committed, it != null, it === targetConnection)
    }
    val ic = if (committed) targetConnection else fallback?.takeIf { it.commitText(refined, 1) }
    if (ic == null) {
        rebuildKeyboard()
        updateStatus("Einfügen fehlgeschlagen")
        return
    }
    if (current.rules.autoEnter) sendEnter(ic)
    if (!isPrivateEditor()) settingsStore.addHistory(raw, refined)
    rebuildKeyboard()
    updateStatus("Eingefügt")
}

/** Nach der Aufnahme: Tastatur ohne Visualizer neu aufbauen. */
fun LittleWhisperImeService.restoreFocusedRecordingMode() {
    rebuildKeyboard()
}
