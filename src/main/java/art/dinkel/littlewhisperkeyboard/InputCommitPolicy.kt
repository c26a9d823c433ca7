package art.dinkel.littlewhisperkeyboard

object InputCommitPolicy {
    /**
     * Retrying a commit on the current connection is disabled; this always returns false.
     */
    fun shouldRetryCurrentConnection(
        preferredAvailable: Boolean,
        preferredCommitSucceeded: Boolean,
        currentAvailable: Boolean,
        sameConnection: Boolean,
    ): Boolean = false
}
