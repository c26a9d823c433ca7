package art.dinkel.littlewhisperkeyboard

/**
 * Decides what happens when no recognizer callback arrives within the release timeout.
 * An explicit release commits any buffered transcript, or reports no speech.
 */
object SpeechReleaseTimeoutPolicy {
    const val RELEASE_CALLBACK_TIMEOUT_MILLIS = 1_800L

    fun onReleaseCallbackTimeout(
        releaseStopRequested: Boolean,
        bufferedTranscript: String
    ): SpeechReleaseOutcome = when {
        // Unlike an empty signal, a timeout without a requested stop reports an error even when
        // text is buffered.
        !releaseStopRequested -> SpeechReleaseOutcome.REPORT_ERROR
        bufferedTranscript.isNotBlank() -> SpeechReleaseOutcome.COMMIT_BUFFERED_TRANSCRIPT
        else -> SpeechReleaseOutcome.SHOW_NO_SPEECH
    }
}
