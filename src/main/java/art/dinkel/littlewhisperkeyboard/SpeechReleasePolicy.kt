package art.dinkel.littlewhisperkeyboard

object SpeechReleasePolicy {
    /**
     * Resolve local-recognizer empty/timeout callbacks.
     *
     * After an explicit speech-key release a non-blank buffered transcript is committed;
     * while the key is still held it remains buffered, otherwise no speech is reported.
     */
    fun onRecoverableEmptySignal(
        spaceIsHeld: Boolean,
        releaseStopRequested: Boolean,
        bufferedTranscript: String
    ): SpeechReleaseOutcome {
        val hasBufferedTranscript = bufferedTranscript.isNotBlank()
        return when {
            // A requested release wins over a held key, so a non-blank buffer commits even while
            // spaceIsHeld is still true.
            releaseStopRequested && hasBufferedTranscript -> SpeechReleaseOutcome.COMMIT_BUFFERED_TRANSCRIPT
            spaceIsHeld -> SpeechReleaseOutcome.KEEP_BUFFER_FOR_RELEASE
            else -> SpeechReleaseOutcome.SHOW_NO_SPEECH
        }
    }

    fun onError(
        error: Int,
        noMatchError: Int,
        speechTimeoutError: Int,
        spaceIsHeld: Boolean,
        releaseStopRequested: Boolean,
        bufferedTranscript: String
    ): SpeechReleaseOutcome {
        // Only no-match and speech-timeout count as empty signals. The codes arrive as parameters,
        // so this logic reads no Android constants itself.
        val recoverableEmptySignal = error == noMatchError || error == speechTimeoutError
        return if (recoverableEmptySignal) {
            onRecoverableEmptySignal(spaceIsHeld, releaseStopRequested, bufferedTranscript)
        } else {
            SpeechReleaseOutcome.REPORT_ERROR
        }
    }
}
