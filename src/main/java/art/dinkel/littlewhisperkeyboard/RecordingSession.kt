/*
 * Runs one recording at a time. start creates the file and recorder, then configures, prepares and
 * starts it, and on any failure discards both before rethrowing. finish and discard share close,
 * which stops and releases the recorder and then either hands back a non-empty file or deletes it.
 * Both fields are set only while a recording is live, so each start must be followed by finish or
 * discard before the next start.
 */
package art.dinkel.littlewhisperkeyboard

import java.io.File
import java.io.IOException

internal class RecordingSession(
    private val createFile: () -> File,
    private val createRecorder: () -> RecordingDevice,
) {
    private var recorder: RecordingDevice? = null
    private var audioFile: File? = null

    val isActive: Boolean
        get() = recorder != null

    @Throws(IOException::class)
    fun start(onStarted: () -> Unit = {}) {
        // close always clears both fields, so a second start without finish or discard fails here.
        check(recorder == null && audioFile == null) { "Recording already active" }
        try {
            val file = createFile()
            audioFile = file
            val mediaRecorder = createRecorder()
            recorder = mediaRecorder
            mediaRecorder.configure(file)
            mediaRecorder.prepare()
            mediaRecorder.start()
            onStarted()
        } catch (error: Throwable) {
            discard()
            throw error
        }
    }

    /**
     * This is polled while recording, and it returns 0 when no recorder exists or when the device
     * throws.
     */
    fun amplitude(): Int = try {
        recorder?.amplitude() ?: 0
    } catch (_: Throwable) {
        0
    }

    fun finish(): File? = close(closeValidly = true)

    fun discard() {
        close(closeValidly = false)
    }

    private fun close(closeValidly: Boolean): File? {
        val mediaRecorder = recorder
        val file = audioFile
        var valid = closeValidly && mediaRecorder != null
        var unexpected: Throwable? = null

        // An Exception from stop or release marks the file invalid. Any other Throwable is kept,
        // and cleanup still runs. It is rethrown only after the file is deleted and the fields are
        // cleared.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop()
            } catch (_: Exception) {
                valid = false
            } catch (error: Throwable) {
                unexpected = error
            }
            try {
                mediaRecorder.release()
            } catch (_: Exception) {
                valid = false
            } catch (error: Throwable) {
                unexpected = error
            }
        }

        if (unexpected == null) {
            try {
                // A file is returned only for finish when a recorder existed, stop and release
                // succeeded, and the file exists with more than zero bytes. Otherwise it is
                // deleted and null is returned.
                if (valid && file != null && file.exists() && file.length() > 0L) {
                    recorder = null
                    audioFile = null
                    return file
                }
            } catch (error: Throwable) {
                unexpected = error
            }
        }
        try {
            file?.delete()
        } catch (_: Throwable) {
        }
        recorder = null
        audioFile = null
        unexpected?.let { throw it }
        return null
    }
}
