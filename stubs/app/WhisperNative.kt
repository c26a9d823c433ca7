// Stand-in for WhisperNative, the app's JNI binding to the native whisper.cpp library (not to be had
// here): it writes the samples as a 16 kHz mono WAV and hands it to Debian's pocketsphinx_continuous
// (packages pocketsphinx, pocketsphinx-en-us), which recognises English only.
package art.dinkel.littlewhisperkeyboard

import java.io.File

object WhisperNative {
    fun transcribe(model: WhisperModelFile, samples: FloatArray, language: String): String {
        require(model.file.isFile) { "Whisper-Modell fehlt" }
        return pocketsphinx(OpenRouterAudioTranscriptionClient.wav(samples))
    }

    /** Recognises a WAV (16 kHz mono 16-bit); also used by the server stand-in for input_audio parts. */
    fun pocketsphinx(wav: ByteArray): String {
        val file = File.createTempFile("dictation", ".wav")
        try {
            file.writeBytes(wav)
            val process = ProcessBuilder("pocketsphinx_continuous", "-infile", file.path, "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().use { it.readText() }
            check(process.waitFor() == 0) { "pocketsphinx fehlgeschlagen" }
            return out.lines().map(String::trim).filter(String::isNotEmpty).joinToString(" ")
        } finally {
            file.delete()
        }
    }
}
