/*
 * Four outcomes that the speech release and timeout policies choose between.
 */
package art.dinkel.littlewhisperkeyboard

enum class SpeechReleaseOutcome {
    COMMIT_BUFFERED_TRANSCRIPT,
    KEEP_BUFFER_FOR_RELEASE,
    SHOW_NO_SPEECH,
    REPORT_ERROR
}
