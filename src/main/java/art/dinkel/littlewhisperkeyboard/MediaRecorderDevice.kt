/*
 * Wraps an Android MediaRecorder as a RecordingDevice, passing each lifecycle call straight
 * through; configure sets AAC in MPEG-4 at 16 kHz and 64 kbit/s and must precede prepare.
 */
package art.dinkel.littlewhisperkeyboard

import android.media.MediaRecorder
import java.io.File

private class MediaRecorderDevice(private val recorder: MediaRecorder) : RecordingDevice {
    override fun configure(outputFile: File) {
        // MediaRecorder needs the source, then the format, then the encoder, in this order.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioSamplingRate(16_000)
        recorder.setAudioEncodingBitRate(64_000)
        recorder.setOutputFile(outputFile.absolutePath)
    }

    override fun prepare() = recorder.prepare()
    override fun start() = recorder.start()
    override fun stop() = recorder.stop()
    override fun release() = recorder.release()
    override fun amplitude(): Int = recorder.maxAmplitude
}
