/*
 * Abstracts an audio recorder that RecordingSession drives through configure, prepare and start,
 * then stop and release.
 */
package art.dinkel.littlewhisperkeyboard

import java.io.File
import java.io.IOException

internal interface RecordingDevice {
    fun configure(outputFile: File)

    @Throws(IOException::class)
    fun prepare()

    fun start()

    fun amplitude(): Int

    fun stop()

    fun release()
}
